// Stand-in for the host platform: a mobile list to open.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
