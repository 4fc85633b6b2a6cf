/*
 * Builds the layout, timing, styling and animation settings for displayed content from an
 * "sdk_options" JSON object, and passes them between Android components as a Parcelable. The JSON
 * constructor reads most settings from the nested "window" object and reads type and animation
 * from the top level. Anything missing or unparseable falls back to the field defaults.
 * parseSdkOptions is the entry point that takes a whole content request. The Parcel constructor
 * and writeToParcel must read and write the fields in the same order. equals and hashCode compare
 * two option sets by value.
 */
package app.display.options;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import app.analytics2.SdkState;
import app.network.DeviceUtils;

import java.util.Objects;

import org.json.JSONObject;

public class DisplayOption implements Parcelable {

    /**
     * Zero in both sizes is also what the constructor sets when the request covers the whole
     * screen. ratio stays 1 unless a usable size is given.
     */
    public double sizeHorizontal = 0, sizeVertical = 0, ratio = 1;
    /**
     * An android.view.Gravity bit mask, CENTER unless the "position" string names another
     * placement.
     */
    public int position = Gravity.CENTER;
    public double entryDelay = 0;
    public double exitDelay = 0;
    /**
     * Effect names are stored as given and are not checked against any list here.
     */
    public String entryEffect = "fadein", exitEffect = "fadeout";
    public Type2 type = Type2.POPUP;
    /**
     * 1 unless the window's corner type is "rounded", which sets it to 0 and also fills
     * cornerRadius.
     */
    public int cornerType = 1;
    public int cornerRadius = 0;
    /**
     * Null only after the no-argument constructor; the JSON constructor stores "" when the window
     * has no category.
     */
    public String category = null;
    /**
     * Packed ARGB overlay color. It stays 0, the fully transparent value, when there is no overlay
     * or when its opacity or color cannot be parsed.
     */
    public int color = 0;
    public int paddingTop = 0;
    public int paddingBottom = 0;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    /**
     * Zero when the window gives no timeout, gives "none", or gives a value optInt cannot read.
     */
    public long timeout = 0; //MilliSeconds
    public boolean hasCloseButton = true;
    /**
     * Seconds from close_button.appear_timeout multiplied by 1000; 0 when the timeout is missing
     * or not positive.
     */
    public double closeButtonAppearTime = 0; //MilliSeconds
    /**
     * The JSON constructor never sets this, so it keeps 20 unless it arrives through a Parcel.
     */
    public float closeButtonSize = 20f;

    public DisplayOption(final JSONObject sdkOptions) {
        // Without a "window" object the constructor returns before reading anything. Type and
        // animation then also keep their defaults, even though they sit at the top level of
        // sdkOptions.
        JSONObject window = sdkOptions.optJSONObject("window");
        if (window == null) {
            return;
        }

        JSONObject overlay = window.optJSONObject("overlay");
        if (overlay != null) {
            // Opacity is a percentage string such as "50%", and its percent sign is stripped
            // before parsing.
            String opacity = overlay.optString("opacity", "00");
            String hexColorCode = overlay.optString("color", "transparent");
            int opacityInt;
            int colorResult = 0;
            try {
                // With opacity "50%" and color "#FF0000", the key 50 selects an alpha string from
                // the DeviceUtils map. The result "#" + alpha + "FF0000" goes to Color.parseColor.
                // The default color "transparent" loses its first character and fails to parse, as
                // does a non-numeric opacity, so the catch leaves colorResult at 0.
                opacityInt = Integer.parseInt(opacity.replace("%", ""));
                String alpha = DeviceUtils.createHexAlphaMap().get(opacityInt);
                String shortColor = "#" + alpha + hexColorCode.substring(1);
                colorResult = Color.parseColor(shortColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.color = colorResult;
        }

        JSONObject padding = window.optJSONObject("padding");
        if (padding != null) {
            // Each side defaults to 0 on its own, so a padding object holding only "top" leaves
            // the other three sides at 0.
            this.paddingBottom = padding.optInt("bottom", 0);
            this.paddingTop = padding.optInt("top", 0);
            this.paddingLeft = padding.optInt("left", 0);
            this.paddingRight = padding.optInt("right", 0);
        }

        String typeString = sdkOptions.optString("type");
        // Matching against the enum names ignores case, so "banner" gives BANNER, while a missing,
        // empty or unknown type stays POPUP.
        this.type = Type2.POPUP;
        if (Type2.BANNER.toString().equalsIgnoreCase(typeString)) {
            this.type = Type2.BANNER;
        } else if (Type2.FULLSCREEN.toString().equalsIgnoreCase(typeString)) {
            this.type = Type2.FULLSCREEN;
        } else if (Type2.EMBEDDED.toString().equalsIgnoreCase(typeString)) {
            this.type = Type2.EMBEDDED;
        }

        String timeout = window.optString("timeout");
        // optString returns "" for a missing key, which then reaches optInt and yields 0.
        if (timeout == null || timeout.equalsIgnoreCase("none")) {
            this.timeout = 0; //MilliSeconds
        } else {
            // For example, 5 or "5" gives 5000 ms, because optInt accepts numeric strings; it
            // returns 0 for anything else.
            this.timeout = window.optInt("timeout", 0) * 1000L; //MilliSeconds
        }

        String position = window.optString("position", "center");
        int index = Gravity.CENTER;
        // An empty, "center" or unrecognised position keeps Gravity.CENTER. Matching ignores case,
        // so "TOPLEFT" also selects the top-left branch.
        if (position != null && position.trim().length() != 0 && !position.equalsIgnoreCase("center")) {
            if (position.equalsIgnoreCase("centerTop")) {
                // centerTop sets only the horizontal centering bit, with no vertical flag.
                index = Gravity.CENTER_HORIZONTAL;
            } else if (position.equalsIgnoreCase("centerBottom")) {
                index = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            } else if (position.equalsIgnoreCase("topLeft")) {
                // Left-side placements use START, while right-side ones use RIGHT.
                index = Gravity.START | Gravity.TOP;
            } else if (position.equalsIgnoreCase("topRight")) {
                index = Gravity.TOP | Gravity.RIGHT;
            } else if (position.equalsIgnoreCase("bottomLeft")) {
                index = Gravity.BOTTOM | Gravity.START;
            } else if (position.equalsIgnoreCase("bottomRight")) {
                index = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (position.equalsIgnoreCase("centerLeft")) {
                index = Gravity.START | Gravity.CENTER_VERTICAL;
            } else if (position.equalsIgnoreCase("centerRight")) {
                index = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            }
        }
        this.position = index;

        JSONObject size = window.optJSONObject("size");
        if (size != null) {
            // Sizes are read with optInt, so fractions are truncated and the > 0.1 test below
            // needs both values to be at least 1. Otherwise the sizes stay 0 and ratio stays 1.
            double inputHorizontal = size.optInt("horizontal", 0);
            double inputVertical = size.optInt("vertical", 0);

            if (inputHorizontal > 0.1 && inputVertical > 0.1) {
                // The ratio is read from the window object, not from size, and only when both
                // dimensions are given.
                this.ratio = window.optDouble("ratio", 1);
                // The returned array is used as {width, height}.
                int[] screenSize = SdkState.getScreenSize();
                double currentDisplayHeight = screenSize[1];
                double currentDisplayWidth = screenSize[0];

                // A positive overhead means the request is larger than the screen in that
                // dimension.
                double heightOverhead = inputVertical - currentDisplayHeight;
                double widthOverhead = inputHorizontal - currentDisplayWidth;

                // A request of 1080x1920 on a 1080x1920 screen gives overheads of 0 and 0, so both
                // sizes become 0.
                if (heightOverhead >= 0 && widthOverhead >= 0) {
                    // fill the entire screen
                    this.sizeVertical = 0;
                    this.sizeHorizontal = 0;
                } else {
                    // Worked example: on a 1080x1920 screen, a request of 800x2000 gives a height
                    // overhead of 80 and a width overhead of -280. That sets sizeVertical to 1920
                    // and sizeHorizontal to 800 * ratio. A request that fits is kept as given.
                    if (heightOverhead > 0) {
                        this.sizeVertical = currentDisplayHeight;
                        this.sizeHorizontal = inputHorizontal * ratio;
                    } else if (widthOverhead > 0) {
                        this.sizeHorizontal = currentDisplayWidth;
                        this.sizeVertical = inputVertical * ratio;
                    } else {
                        this.sizeHorizontal = inputHorizontal;
                        this.sizeVertical = inputVertical;
                    }
                }
            }
        }

        this.category = window.optString("category");

        JSONObject closeButton = window.optJSONObject("close_button");
        if (closeButton != null) {
            Object timeOb = closeButton.opt("appear_timeout");
            // Only Integer or Double values count as a delay. Any other number type, a numeric
            // string or a missing key leaves hasCloseButton true and closeButtonAppearTime 0.
            if (timeOb instanceof Integer || timeOb instanceof Double) {
                double appearTimeout = 0;

                try {
                    // If the conversion throws, the error is printed and appearTimeout stays 0,
                    // which takes the no-delay branch.
                    appearTimeout = DeviceUtils.toDouble(timeOb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                if (appearTimeout <= 0) {
                    this.hasCloseButton = true;
                } else if (appearTimeout > 0) {
                    // appear_timeout is in seconds, so 2.5 gives 2500 ms.
                    this.closeButtonAppearTime = appearTimeout * 1000;
                    this.hasCloseButton = true;
                }
            } else if (timeOb instanceof String && "never".equals(((String) timeOb).trim().toLowerCase())) {
                this.hasCloseButton = false;
            }
        }

        JSONObject roundedCornerInfo = window.optJSONObject("corner");
        if (roundedCornerInfo != null) {
            String type = roundedCornerInfo.optString("type", "normal");
            // Any corner type other than "rounded" (case ignored) keeps cornerType 1 and radius 0,
            // and any radius given is ignored.
            if (type.equalsIgnoreCase("rounded")) {
                this.cornerType = 0;
                this.cornerRadius = roundedCornerInfo.optInt("radius", 0);
            }
        }

        // Animation sits beside "window" in sdkOptions. Entry and exit are each read only when
        // their own object is present.
        JSONObject animationInfo = sdkOptions.optJSONObject("animation");
        if (animationInfo != null) {
            JSONObject entryAnimation = animationInfo.optJSONObject("entry");
            if (entryAnimation != null) {
                this.entryDelay = entryAnimation.optDouble("delay", 0);
                this.entryEffect = entryAnimation.optString("effect", "fadein");
            }

            JSONObject exitAnimation = animationInfo.optJSONObject("exit");
            if (exitAnimation != null) {
                this.exitDelay = exitAnimation.optDouble("delay", 0);
                this.exitEffect = exitAnimation.optString("effect", "fadeout");
            }
        }
    }

    /**
     * Leaves every field at its declared default, the same state the JSON constructor gives for an
     * sdkOptions object without "window".
     */
    public DisplayOption() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one side must be
     * made to the other, or later fields are read from the wrong bytes.
     */
    public DisplayOption(Parcel in) {
        this.sizeHorizontal = in.readDouble();
        this.sizeVertical = in.readDouble();
        this.ratio = in.readDouble();
        this.position = in.readInt();
        this.entryDelay = in.readDouble();
        this.entryEffect = in.readString();
        this.exitDelay = in.readDouble();
        this.exitEffect = in.readString();
        int tmpType = in.readInt();
        // -1 marks a null type, and any other value is a Type2 ordinal, so both ends need the same
        // constant order.
        this.type = tmpType == -1 ? null : Type2.values()[tmpType];
        this.cornerType = in.readInt();
        this.cornerRadius = in.readInt();
        this.category = in.readString();
        this.color = in.readInt();
        this.paddingTop = in.readInt();
        this.paddingBottom = in.readInt();
        this.paddingLeft = in.readInt();
        this.paddingRight = in.readInt();
        this.timeout = in.readLong();
        // The boolean travels as a single byte, and any non-zero value means true.
        this.hasCloseButton = in.readByte() != 0;
        this.closeButtonAppearTime = in.readDouble();
        this.closeButtonSize = in.readFloat();
    }

    /**
     * Android uses this to rebuild single instances and arrays of them from a Parcel.
     */
    public static final Creator<DisplayOption> CREATOR = new Creator<DisplayOption>() {
        @Override
        public DisplayOption createFromParcel(Parcel in) {
            return new DisplayOption(in);
        }

        @Override
        public DisplayOption[] newArray(int size) {
            return new DisplayOption[size];
        }
    };

    /**
     * Returns null when the request is null or its "sdk_options" is missing or not an object.
     */
    public static DisplayOption parseSdkOptions(JSONObject contentRequestInfo) {
        DisplayOption option = null;

        if (contentRequestInfo != null && contentRequestInfo.optJSONObject("sdk_options") != null) {
            JSONObject sdkOptions = contentRequestInfo.optJSONObject("sdk_options");
            option = new DisplayOption(sdkOptions);
        }

        return option;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain
        // DisplayOption.
        if (o == null || getClass() != o.getClass()) return false;

        DisplayOption option = (DisplayOption) o;

        // Double fields use Double.compare, so NaN equals NaN but 0.0 and -0.0 differ.
        // closeButtonAppearTime uses plain !=, where the reverse holds.
        if (Double.compare(option.sizeHorizontal, sizeHorizontal) != 0) return false;
        if (Double.compare(option.sizeVertical, sizeVertical) != 0) return false;
        if (Double.compare(option.ratio, ratio) != 0) return false;
        if (position != option.position) return false;
        if (Double.compare(option.entryDelay, entryDelay) != 0) return false;
        if (Double.compare(option.exitDelay, exitDelay) != 0) return false;
        if (cornerType != option.cornerType) return false;
        if (cornerRadius != option.cornerRadius) return false;
        if (color != option.color) return false;
        if (paddingTop != option.paddingTop) return false;
        if (paddingBottom != option.paddingBottom) return false;
        if (paddingLeft != option.paddingLeft) return false;
        if (paddingRight != option.paddingRight) return false;
        if (timeout != option.timeout) return false;
        if (hasCloseButton != option.hasCloseButton) return false;
        if (closeButtonAppearTime != option.closeButtonAppearTime) return false;
        if (entryEffect != null ? !entryEffect.equals(option.entryEffect) : option.entryEffect != null)
            return false;
        if (exitEffect != null ? !exitEffect.equals(option.exitEffect) : option.exitEffect != null)
            return false;
        if (type != option.type) return false;
        return category != null ? category.equals(option.category) : option.category == null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sizeHorizontal, sizeVertical, ratio, position, entryDelay, exitDelay, cornerType, cornerRadius,
                color, paddingTop, paddingBottom, paddingLeft, paddingRight, timeout, hasCloseButton, entryEffect, exitEffect, type, category);
    }

    @Override
    public String toString() {
        return "DisplayOption{" +
                "category='" + category + '\'' +
                ", sizeHorizontal=" + sizeHorizontal +
                ", sizeVertical=" + sizeVertical +
                ", ratio=" + ratio +
                ", position=" + position +
                ", entryDelay=" + entryDelay +
                ", entryEffect='" + entryEffect + '\'' +
                ", exitDelay=" + exitDelay +
                ", exitEffect='" + exitEffect + '\'' +
                ", type=" + type +
                ", cornerType=" + cornerType +
                ", cornerRadius=" + cornerRadius +
                ", color=" + color +
                ", paddingTop=" + paddingTop +
                ", paddingBottom=" + paddingBottom +
                ", paddingLeft=" + paddingLeft +
                ", paddingRight=" + paddingRight +
                ", timeout=" + timeout +
                ", hasCloseButton=" + hasCloseButton +
                ", closeButtonAppearTime=" + closeButtonAppearTime +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.sizeHorizontal);
        dest.writeDouble(this.sizeVertical);
        dest.writeDouble(this.ratio);
        dest.writeInt(this.position);
        dest.writeDouble(this.entryDelay);
        dest.writeString(this.entryEffect);
        dest.writeDouble(this.exitDelay);
        dest.writeString(this.exitEffect);
        // The type is written as its ordinal, or as -1 when null, matching the decode in the
        // Parcel constructor.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.cornerType);
        dest.writeInt(this.cornerRadius);
        dest.writeString(this.category);
        dest.writeInt(this.color);
        dest.writeInt(this.paddingTop);
        dest.writeInt(this.paddingBottom);
        dest.writeInt(this.paddingLeft);
        dest.writeInt(this.paddingRight);
        dest.writeLong(this.timeout);
        // The boolean is written as a byte of 1 or 0, because the Parcel constructor reads a byte.
        dest.writeByte((byte) (this.hasCloseButton ? 1 : 0));
        dest.writeDouble(this.closeButtonAppearTime);
        dest.writeFloat(this.closeButtonSize);
    }

    /**
     * Allowed display type.
     */
    public enum Type2 {
        /**
         * Banner
         */
        BANNER,
        /**
         * Embedded
         */
        EMBEDDED,
        /**
         * Full screen
         */
        FULLSCREEN,
        /**
         * Pop up
         */
        POPUP
    }
}
