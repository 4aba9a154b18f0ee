package kd.bos.form;

// Stand-in for the host platform: the kind of a message.
public enum MessageTypes {
    Default, Business, ImageWithText_m
}
