// Small working replacement for the colour picker library's ColorPickerView (not served by any
// registry): only the wheel type that FrameActivity names.
package com.flask.colorpicker;

public class ColorPickerView {

    public enum WHEEL_TYPE {
        FLOWER
    }
}
