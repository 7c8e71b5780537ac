/**
 * A stand-in for a phone's vibration motor, which a desktop does not have. It drives no hardware:
 * each vibration is one line on standard error.
 */
class VibrationMotor {

    static void vibrate() {
        System.err.println("vibration motor stand-in: vibrate");
    }
}
