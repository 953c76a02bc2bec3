package com.lorririo.provider;

import android.net.Uri;

/**
 * Contract of the notes app's provider. Adds, Modifies and Deletes list the uuids of the notes
 * changed since the last sync.
 */
public final class FliqNotes {
	public static final String AUTHORITY = "com.lorririo.fliqnotes";

	public static final class Notes {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
	}

	public static final class Categories {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/categories");

		private static final int[] DEFAULT_COLORS = {
			0xFFE0A000, 0xFF3070C0, 0xFF40A040, 0xFFC04040, 0xFF8050B0
		};

		/** A new category's colour, taken in turn from a fixed palette by its row id. */
		public static int getDefaultCategoryColor(int categoryId) {
			return DEFAULT_COLORS[Math.abs(categoryId) % DEFAULT_COLORS.length];
		}
	}

	public static final class Adds {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/adds");
	}

	public static final class Modifies {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/modifies");
	}

	public static final class Deletes {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deletes");
	}
}
