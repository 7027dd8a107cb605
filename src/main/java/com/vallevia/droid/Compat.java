/*
 * Wraps Android calls whose availability depends on the platform level by testing
 * Build.VERSION.SDK_INT and taking either the newer API or an older fallback. Calls that exist
 * only on newer levels sit in the nested Api11, Api21, Api26 and Api29 classes, which are reached
 * only after the matching level check. The methods keep no state. stringSet and putStringSet form
 * a pair: below API 11 a set is stored as one newline-joined string that only stringSet splits
 * back.
 */
package com.vallevia.droid;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

final class Compat {
	private Compat() {
	}

	/**
	 * Does nothing below API 21. From 21 it colours the bar, and later levels also set the icon
	 * shade and contrast.
	 */
	static void navigationBar(Activity activity, int color) {
		if(Build.VERSION.SDK_INT >= 21) {
			Api21.navigationBar(activity, color);
		}
	}

	static void setBackground(View view, Drawable drawable) {
		if(Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			// Older name of the same call, used before API 16.
			view.setBackgroundDrawable(drawable);
		}
	}

	static void removeLayoutListener(ViewTreeObserver observer,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		if(Build.VERSION.SDK_INT >= 16) {
			observer.removeOnGlobalLayoutListener(listener);
		} else {
			// Older spelling of the same removal, used before API 16.
			observer.removeGlobalOnLayoutListener(listener);
		}
	}

	static void recreate(Activity activity) {
		if(Build.VERSION.SDK_INT >= 11) {
			activity.recreate();
			return;
		}
		// Before API 11 recreation is emulated by finishing and restarting with the same intent;
		// the zero transitions suppress the exit and entry animations.
		Intent again = activity.getIntent();
		activity.finish();
		activity.overridePendingTransition(0, 0);
		activity.startActivity(again);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Below API 11 this is a no-op, so the text keeps its default selectability.
	 */
	static void selectable(TextView view, boolean value) {
		if(Build.VERSION.SDK_INT >= 11) {
			view.setTextIsSelectable(value);
		}
	}

	static Set<String> stringSet(SharedPreferences store, String key) {
		// A fresh HashSet is returned on every path, so callers may change it without touching the
		// stored value; a missing key gives an empty set.
		Set<String> out = new HashSet<String>();
		if(Build.VERSION.SDK_INT >= 11) {
			Set<String> saved = store.getStringSet(key, null);
			if(saved != null) {
				out.addAll(saved);
			}
			return out;
		}
		String joined = store.getString(key, "");
		if(joined == null || joined.isEmpty()) {
			return out;
		}
		// Empty pieces are dropped, so "a\n\nb" reads back as {a, b}.
		for(String line : joined.split("\n")) {
			if(!line.isEmpty()) {
				out.add(line);
			}
		}
		return out;
	}

	static void putStringSet(SharedPreferences.Editor editor, String key, Set<String> values) {
		if(Build.VERSION.SDK_INT >= 11) {
			editor.putStringSet(key, values);
			return;
		}
		StringBuilder joined = new StringBuilder();
		for(String value : values) {
			// A value holding a newline would split into two on read, so it is skipped: {"a",
			// "b\nc"} is saved as just "a".
			if(value.indexOf('\n') >= 0) {
				continue;
			}
			if(joined.length() > 0) {
				joined.append('\n');
			}
			joined.append(value);
		}
		// An empty set is stored as the empty string, which stringSet reads back as an empty set.
		editor.putString(key, joined.toString());
	}

	/**
	 * Returns the clipboard text trimmed, or "" when there is none.
	 */
	static String clipboardText(Context context) {
		Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(Build.VERSION.SDK_INT >= 11) {
			return Api11.clipboardText(context, service);
		}
		CharSequence text = ((android.text.ClipboardManager) service).getText();
		return text == null ? "" : text.toString().trim();
	}

	static void copyText(Context context, String label, String text) {
		Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(Build.VERSION.SDK_INT >= 11) {
			Api11.copyText(service, label, text);
			return;
		}
		((android.text.ClipboardManager) service).setText(text);
	}

	/**
	 * From API 16 the builder adds the action buttons and calls build(). From 11 to 15 the builder
	 * is used without actions. Below 11 the legacy constructor is used, so actions are ignored
	 * there too.
	 */
	static Notification ongoing(Context context, String title, String text, int icon,
			PendingIntent open, Action... actions) {
		if(Build.VERSION.SDK_INT >= 16) {
			return Api11.ongoing(context, title, text, icon, open, true, actions);
		}
		if(Build.VERSION.SDK_INT >= 11) {
			return Api11.ongoing(context, title, text, icon, open, false, actions);
		}
		Notification note = new Notification(icon, title, System.currentTimeMillis());
		// Marks the notification ongoing, matching setOngoing(true) on the builder routes.
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		try {
			// setLatestEventInfo is called reflectively; any lookup or invocation failure surfaces
			// as an IllegalStateException naming the API level.
			Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class,
					CharSequence.class, PendingIntent.class)
					.invoke(note, context, title, text, open);
			return note;
		} catch(Exception e) {
			throw new IllegalStateException("no setLatestEventInfo on api " + Build.VERSION.SDK_INT, e);
		}
	}

	/**
	 * Label and intent for one notification button; only the API 16 route reads them.
	 */
	static final class Action {
		final String label;
		final PendingIntent intent;

		Action(String label, PendingIntent intent) {
			this.label = label;
			this.intent = intent;
		}
	}

	/**
	 * Keeps an API 21 call behind the level check in navigationBar, as the other nested Api
	 * classes do for their levels.
	 */
	private static final class Api21 {
		static void navigationBar(Activity activity, int color) {
			Window window = activity.getWindow();
			window.setNavigationBarColor(color);
			if(Build.VERSION.SDK_INT >= 26) {
				Api26.navigationBarIcons(window, color);
			}
			if(Build.VERSION.SDK_INT >= 29) {
				Api29.navigationBarContrast(window);
			}
		}
	}

	private static final class Api29 {
		static void navigationBarContrast(Window window) {
			// Disables the contrast the system would otherwise enforce on the navigation bar.
			window.setNavigationBarContrastEnforced(false);
		}
	}

	private static final class Api26 {
		static void navigationBarIcons(Window window, int color) {
			View decor = window.getDecorView();
			// The flags are read, changed and written back so that other system UI flags on the
			// decor view survive.
			int flags = decor.getSystemUiVisibility();
			// dark icons when the readable colour on this bar is the dark one
			if(Ui.onColor(color) == 0xFF111111) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
			decor.setSystemUiVisibility(flags);
		}
	}

	private static final class Api11 {
		static String clipboardText(Context context, Object service) {
			// Only the first clip item is read, and coerceToText turns a non-text item into text;
			// an empty or absent clip gives "".
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) service;
			ClipData data = clipboard.getPrimaryClip();
			if(data == null || data.getItemCount() == 0) {
				return "";
			}
			CharSequence text = data.getItemAt(0).coerceToText(context);
			return text == null ? "" : text.toString().trim();
		}

		static void copyText(Object service, String label, String text) {
			((android.content.ClipboardManager) service).setPrimaryClip(
					ClipData.newPlainText(label, text));
		}

		static Notification ongoing(Context context, String title, String text, int icon,
				PendingIntent open, boolean build, Action[] actions) {
			Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle(title).setContentText(text).setSmallIcon(icon)
					.setContentIntent(open).setOngoing(true);
			// Actions are added only on the API 16 route, each with icon id 0; that same flag
			// chooses build() over the older getNotification().
			if(build) {
				for(Action action : actions) {
					builder.addAction(0, action.label, action.intent);
				}
			}
			return build ? builder.build() : builder.getNotification();
		}
	}
}
