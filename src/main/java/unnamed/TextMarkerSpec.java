/*
 * Holds one labelled marker's settings: id, map position, icon bitmap, and the label's text, font
 * size, direction, colour string, width limit and padding. Each property is both a public field
 * and a getter/setter pair over the same storage, with no checks, so a value always reads back
 * exactly as it was written.
 */
package unnamed;

import android.graphics.Bitmap;

import com.amap.api.maps.model.LatLng;

/**
 * A labelled marker as addMarkersFromJson reads it.
 */
public class TextMarkerSpec {
    /**
     * This and the other int fields stay 0 until set, and the object fields stay null.
     */
    public int id;
    public LatLng position;
    /**
     * The field and setIcon keep the caller's Bitmap reference itself, so recycling that bitmap
     * elsewhere also affects this spec.
     */
    public Bitmap icon;
    public String text;
    public int textFontSize;
    public int direction;
    public String textColor;
    public int textWidthLimit;
    public int textPadding;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextFontSize() {
        return textFontSize;
    }

    public void setTextFontSize(int textFontSize) {
        this.textFontSize = textFontSize;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getTextWidthLimit() {
        return textWidthLimit;
    }

    public void setTextWidthLimit(int textWidthLimit) {
        this.textWidthLimit = textWidthLimit;
    }

    public int getTextPadding() {
        return textPadding;
    }

    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
    }
}
