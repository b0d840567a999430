package unnamed;

import androidx.core.content.ContextCompat;

/**
 * Colour and colour-state-list lookups, as ContextCompat does them (getColor, getColorStateList).
 */
public class ResourceHelper extends ContextCompat {
    public static final Object lock = new Object();

    public static final class ColorHelper extends ContextCompat {
    }
}
