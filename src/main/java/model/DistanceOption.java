package model;

import android.content.Context;

import com.brinevan.cb.api.R;

import java.util.ArrayList;
import java.util.List;

/**
 * How far away the voices may come from, in km; 0 is no limit.
 */
public class DistanceOption {
    public final int value;
    public final String label;

    private DistanceOption(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public static List<DistanceOption> all(Context context) {
        // Each call builds a new list.
        List<DistanceOption> options = new ArrayList<>();
        String[] labels = context.getResources().getStringArray(R.array.distances);
        int[] values = context.getResources().getIntArray(R.array.distance_values);
        // Values and labels pair by position. The labels array must be at least as long as the
        // values array.
        for (int i = 0; i < values.length; i++) {
            options.add(new DistanceOption(values[i], labels[i]));
        }
        return options;
    }

    @Override
    public String toString() {
        return label;
    }
}
