package model;

import android.content.Context;

import com.brinevan.cb.api.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A talk category; there is one object for each, so they compare by identity.
 */
public class Category {
    private static List<Category> all;

    public final int id;
    public final String name;

    private Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized List<Category> all(Context context) {
        // Built once, from the first caller's resources. Later calls get the same list, so ids are
        // the array positions.
        if (all == null) {
            all = new ArrayList<>();
            String[] names = context.getResources().getStringArray(R.array.categories);
            for (int i = 0; i < names.length; i++) {
                all.add(new Category(i, names[i]));
            }
        }
        return all;
    }

    /** The category of the id, or the first one */
    public static Category find(Context context, int id) {
        for (Category category : all(context)) {
            if (category.id == id) {
                return category;
            }
        }
        // An unknown id falls back to the first category. With an empty array, get(0) throws.
        return all(context).get(0);
    }

    @Override
    public String toString() {
        return name;
    }
}
