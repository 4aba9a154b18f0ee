/*
 * Recolours a mobile control at run time by sending its view a style update that puts the fore
 * colour under fc and the back colour under bc.
 */
package kd.scm.pur.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class MobileControlUtils {

    /** Sets the control's fore and back colours. */
    public static void controlSetFrontAndBackColor(Control control, String foreColor, String backColor) {
        Map<String, Object> style = new HashMap<>(4);
        style.put("fc", foreColor);
        style.put("bc", backColor);
        control.getView().updateControlMetadata(control.getKey(), style);
    }
}
