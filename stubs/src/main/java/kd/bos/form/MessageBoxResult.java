package kd.bos.form;

// Stand-in for the host platform: the answer to a message box.
public enum MessageBoxResult {
    Yes, No, Cancel
}
