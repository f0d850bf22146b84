package resources;

import com.melrizo.player.R;

/**
 * String resource ids that the data part reads.
 */
public final class StringRes {
    public static final int type_build = R.string.type_build;
}
