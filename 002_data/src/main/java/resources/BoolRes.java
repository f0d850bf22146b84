package resources;

import com.melrizo.player.R;

/**
 * Bool resource ids that the data part reads.
 */
public final class BoolRes {
    public static final int has_device_control = R.bool.has_device_control;
}
