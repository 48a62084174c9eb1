package kd.bos.form;

/** Stand-in for the platform's message-box answer. An OK answer is reported as Yes, as the platform does. */
public enum MessageBoxResult {
    Yes, No, Cancel;
}
