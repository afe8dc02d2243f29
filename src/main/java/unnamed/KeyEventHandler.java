/*
 * Turns a key event into player actions and reports whether it was consumed. process reads the
 * wrapped KeyEvent, moves the key code into the high 32 bits and checks it with
 * BitUtils.containsMask against fixed masks. Shift, alt, input lock, seek mode and caption state
 * live in shared ValueHolder objects, and each call both reads and changes them. The result
 * depends on the flags left by earlier calls. Handled keys run callbacks on the KeyEventContext,
 * step the processor by 1 or -1, or change a flag.
 */
package unnamed;

import android.view.KeyEvent;
import kotlin.text.StringsKt;

public final class KeyEventHandler implements KeyEventProcessor {
  public final KeyEventContext dispatcher;
  public final UiState playerState;
  public final PlayerState controllerSession;
  /**
   * Set on one branch and cleared on the next matching key, so two presses of that key toggle it.
   */
  public final ValueHolder shiftPressed;
  public final ValueHolder altPressed;
  public final ValueHolder inputLocked;
  /**
   * Digit string built one key at a time; see the digit branch in process.
   */
  public final ValueHolder numericBuffer;
  /**
   * When true, process reads keys with a separate set of masks before the normal ones.
   */
  public final ValueHolder seekMode;
  public final FontProvider fontProvider;
  public final ValueHolder captionFlag;
  public final VolumeStep volumeStep;

  public KeyEventHandler(KeyEventContext dispatcher, UiState playerState, PlayerState controllerSession, ValueHolder shiftPressed, ValueHolder altPressed, ValueHolder inputLocked, ValueHolder numericBuffer, ValueHolder seekMode, FontProvider fontProvider, ValueHolder captionFlag, VolumeStep volumeStep) {
    this.dispatcher = dispatcher;
    this.playerState = playerState;
    this.controllerSession = controllerSession;
    this.shiftPressed = shiftPressed;
    this.altPressed = altPressed;
    this.inputLocked = inputLocked;
    this.numericBuffer = numericBuffer;
    this.seekMode = seekMode;
    this.fontProvider = fontProvider;
    this.captionFlag = captionFlag;
    this.volumeStep = volumeStep;
  }

  @Override
  public final Object process(Object input) {
    // Assumes the input is always a KeyEventWrapper; any other type throws ClassCastException.
    KeyEvent event = ((KeyEventWrapper) input).event;
    Integer integer = -1;
    KeyEventContext context = this.dispatcher;
    KeyEventProcessor processor = context.processor;
    Number number = 1;
    event.getClass();
    // Only events whose KeyEventUtils.getAction result is 2 are handled; every other event returns
    // FALSE untouched.
    if (KeyEventUtils.getAction(event) == 2) {
      // Shifting left by 32 puts the key code in the high word, so each mask below is a key code
      // shifted the same way.
      long bits = (long) event.getKeyCode() << 32;
      ValueHolder shift = this.shiftPressed;
      boolean booleanValue = (Boolean) shift.getValue();
      ValueHolder alt = this.altPressed;
      // While shift or alt is set, only keys matching the first mask pair get through; all others
      // return FALSE below.
      if (!booleanValue && !(Boolean) alt.getValue() || BitUtils.containsMask(bits, 17179869184L) || BitUtils.containsMask(bits, 476741369856L)) {
        Number number1;
        // Each nested pair of masks maps a key to one digit, from 0 in the outer test to 9 in the
        // innermost; a key matching none leaves number1 null.
        if (!BitUtils.containsMask(bits, 30064771072L) && !BitUtils.containsMask(bits, 618475290624L)) {
          if (!BitUtils.containsMask(bits, 34359738368L) && !BitUtils.containsMask(bits, 622770257920L)) {
            if (!BitUtils.containsMask(bits, 38654705664L) && !BitUtils.containsMask(bits, 627065225216L)) {
              if (!BitUtils.containsMask(bits, 42949672960L) && !BitUtils.containsMask(bits, 631360192512L)) {
                if (!BitUtils.containsMask(bits, 47244640256L) && !BitUtils.containsMask(bits, 635655159808L)) {
                  if (!BitUtils.containsMask(bits, 51539607552L) && !BitUtils.containsMask(bits, 639950127104L)) {
                    if (!BitUtils.containsMask(bits, 55834574848L) && !BitUtils.containsMask(bits, 644245094400L)) {
                      if (!BitUtils.containsMask(bits, 60129542144L) && !BitUtils.containsMask(bits, 648540061696L)) {
                        if (!BitUtils.containsMask(bits, 64424509440L) && !BitUtils.containsMask(bits, 652835028992L)) {
                          if (!BitUtils.containsMask(bits, 68719476736L) && !BitUtils.containsMask(bits, 657129996288L)) {
                            number1 = null;
                          } else {
                            number1 = 9;
                          }
                        } else {
                          number1 = 8;
                        }
                      } else {
                        number1 = 7;
                      }
                    } else {
                      number1 = 6;
                    }
                  } else {
                    number1 = 5;
                  }
                } else {
                  number1 = 4;
                }
              } else {
                number1 = 3;
              }
            } else {
              number1 = 2;
            }
          } else {
            number1 = number;
          }
        } else {
          number1 = 0;
        }
        if (number1 != null) {
          int intValue = number1.intValue();
          // When input is locked the digit is not buffered, and the key falls through to the
          // checks below.
          if (!(Boolean) inputLocked.getValue()) {
            ValueHolder numericBuffer = this.numericBuffer;
            // Appends the digit to the buffer and passes the result to StringsKt.takeLast with
            // 4, so a buffer "12" and digit 7 give "127".
            numericBuffer.setValue(StringsKt.takeLast((String) numericBuffer.getValue() + intValue, 4));
            return Boolean.TRUE;
          }
        }
        // Keys matching any of these three masks skip all flag handling and run context.ui.
        if (!BitUtils.containsMask(bits, 365072220160L) && !BitUtils.containsMask(bits, 541165879296L) && !BitUtils.containsMask(bits, 545460846592L)) {
          // A set shift or alt flag is cleared by the first mask pair, and the event is consumed.
          if ((Boolean) shift.getValue()) {
            if (!BitUtils.containsMask(bits, 17179869184L) && !BitUtils.containsMask(bits, 476741369856L)) {
              return Boolean.FALSE;
            }
            shift.setValue(Boolean.FALSE);
            return Boolean.TRUE;
          }
          if ((Boolean) alt.getValue()) {
            if (!BitUtils.containsMask(bits, 17179869184L) && !BitUtils.containsMask(bits, 476741369856L)) {
              return Boolean.FALSE;
            }
            alt.setValue(Boolean.FALSE);
            return Boolean.TRUE;
          }
          ValueHolder seekMode = this.seekMode;
          boolean z;
          // In seek mode the first pair leaves seek mode, another pair refreshes fonts, and two
          // masks step the processor by 1 and -1.
          if ((Boolean) seekMode.getValue()) {
            if (BitUtils.containsMask(bits, 17179869184L) || BitUtils.containsMask(bits, 476741369856L)) {
              seekMode.setValue(Boolean.FALSE);
              z = true;
            } else if (BitUtils.containsMask(bits, 352187318272L) || BitUtils.containsMask(bits, 708669603840L)) {
              FontProvider provider = this.fontProvider;
              try {
                // Any Throwable from the refresh is swallowed, so the key still counts as handled.
                FontProvider.refresh(provider);
              } catch (Throwable e) {}
              z = true;
            } else if (BitUtils.containsMask(bits, 712964571136L)) {
              processor.process(number);
              z = true;
            } else if (BitUtils.containsMask(bits, 717259538432L)) {
              processor.process(integer);
              z = true;
            } else {
              z = false;
            }
          } else if (BitUtils.containsMask(bits, 81604378624L) || BitUtils.containsMask(bits, 712964571136L)) {
            processor.process(number);
            z = true;
          } else if (BitUtils.containsMask(bits, 85899345920L) || BitUtils.containsMask(bits, 717259538432L)) {
            processor.process(integer);
            z = true;
          } else {
            boolean z1 = BitUtils.containsMask(bits, 90194313216L);
            ValueHolder captionFlag = this.captionFlag;
            if (z1 || BitUtils.containsMask(bits, 94489280512L)) {
              // Sets the caption flag and raises volumeStep by one, for example from 3 to 4.
              captionFlag.setValue(Boolean.TRUE);
              VolumeStep volume = this.volumeStep;
              volume.set(volume.get() + 1);
              z = true;
            } else if (BitUtils.containsMask(bits, 98784247808L) || BitUtils.containsMask(bits, 283467841536L) || BitUtils.containsMask(bits, 687194767360L)
                    || BitUtils.containsMask(bits, 352187318272L) || BitUtils.containsMask(bits, 708669603840L)) {
              UiState player = this.playerState;
              // With no current item, context.player runs only if the player is ready; otherwise
              // the key is consumed with no action.
              if (player.config == null) {
                if (player.loadFailed) {
                  context.player.run();
                }
              } else {
                Channel handle = player.suggestedServer;
                // Connects through the session holder only when a connection handle exists and no
                // controller session is active; otherwise it enters seek mode.
                if (handle != null && controllerSession.channel == null) {
                  context.sessionHolder.process(handle);
                } else {
                  seekMode.setValue(Boolean.TRUE);
                }
              }
              z = true;
            } else if (!BitUtils.containsMask(bits, 17179869184L) && !BitUtils.containsMask(bits, 476741369856L)) {
              z = false;
            } else {
              // The first mask pair clears a pending caption flag first; only when that flag is
              // already clear does it set shift.
              if ((Boolean) captionFlag.getValue()) {
                captionFlag.setValue(Boolean.FALSE);
              } else {
                shift.setValue(Boolean.TRUE);
              }
              z = true;
            }
          }
          // Autoboxed to Boolean, matching the other return paths.
          return z;
        }
        context.ui.run();
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    return Boolean.FALSE;
  }
}
