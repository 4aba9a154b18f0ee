package kd.bos.form;

// Stand-in for the host platform: a mobile form to open.
public class MobileFormShowParameter extends FormShowParameter {
}
