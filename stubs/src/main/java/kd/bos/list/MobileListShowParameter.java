package kd.bos.list;

// Stand-in for the host platform: a mobile list to open.
public class MobileListShowParameter extends ListShowParameter {
}
