package kd.bos.form;

// Stand-in for the host platform: how a form opens.
public enum ShowType {
    Floating, MainNewTabPage, Modal
}
