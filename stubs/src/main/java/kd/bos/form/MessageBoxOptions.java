package kd.bos.form;

// Stand-in for the host platform: the buttons of a message box.
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
