/*
 * Contract shared by the importers: two add overloads take a file or its text plus the Database,
 * lastError returns a message, and ParserProgress receives progress text.
 */
package com.calrania.fakebook.android.parsers;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

public interface Parser {
    public static final String DEFAULT_STYLE = "";
    public static final String DEFAULT_LAST  = "";
    public static final String DEFAULT_FIRST = "";

    String lastError();
    Pair   add(final SimpleFile file, final Database db);
    Pair   add(final String fileContents, final Database db);
    boolean hasMetaInfo();

    public interface ParserProgress {
        void progress(final String msg);
    }
}
