package dorbera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class AppHelper {
    /**
     * The application context, so this static field never holds on to an activity.
     */
    private static Context appContext;

    /**
     * Keeps the application context, whose resources hold the host's settings for getValue.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The app's icon drawn into a Bitmap, or null when the app has none.
     */
    public static Bitmap getAppIcon(Context context) {
        if (context.getApplicationInfo().icon == 0)
            return null;
        Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
        // getIntrinsicWidth and getIntrinsicHeight give -1 for drawables with no size, and
        // createBitmap throws below 1, hence the floor of one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    public static int getColor(Context context, int id) {
        // Context.getColor exists only from API 23. Older devices use the Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(id);
        return context.getResources().getColor(id);
    }

    /**
     * The host's setting of that name: its string resource, or null before init or when it has none.
     */
    public static String getValue(String key) {
        if (appContext == null)
            return null;
        int id = appContext.getResources().getIdentifier(key, "string", appContext.getPackageName());
        // getIdentifier gives 0 when no string of that name exists.
        return id == 0 ? null : appContext.getString(id);
    }
}
