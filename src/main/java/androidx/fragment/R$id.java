package androidx.fragment;

/**
 * Holds three fixed int identifiers as public static final constants, each a compile-time
 * constant.
 */
public final class R$id {
    public static final int fragment_container_view_tag = 2131296480;
    public static final int special_effects_controller_view_tag = 2131296716;
    public static final int visible_removing_fragment_view_tag = 2131296824;
}
