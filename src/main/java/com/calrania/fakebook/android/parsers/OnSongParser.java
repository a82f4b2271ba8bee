/*
 * Imports songs from OnSong-style chord text into the Database. The add method splits the text
 * into rows and takes the first two rows as the default title and composer. Directive rows then
 * set the title, composer, key, tempo, meter, notes, book and number. Other rows go through
 * translateChords and translateLyrics, which build a chord row and a lyric row for each source
 * line. A song is stored at a new-song directive or on the last row if any chord or lyric text has
 * built up, and the per-song fields are then reset. A book directive creates a playlist that later
 * songs join, using the last number directive as the sequence.
 */
package com.calrania.fakebook.android.parsers;

import android.text.TextUtils;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;
import java.util.Locale;

public class OnSongParser implements Parser {

    private static final String SCHEME   = "";
    private static final String FILEEXT  = "onsong";
    private static final String MIME     = "application/octet-stream";
    private static final boolean HAS_META_INFO = true;

    private static final String NOT_SUPPORTED = "Could't read this OnSong file";

    /**
     * Each call builds a new one-element list, so callers may change it freely.
     */
    public static ArrayList<String> fileext() {
        ArrayList<String> ret = new ArrayList<>();
        ret.add(FILEEXT);
        return ret;
    }

    public static boolean isFileext(String f) {
        return FILEEXT.equalsIgnoreCase(f);
    }

    public static ArrayList<String> mime() {
        ArrayList<String> ret = new ArrayList<>();
        ret.add(MIME);
        return ret;
    }

    public static String scheme() {
        return SCHEME;
    }

    public Pair add(final SimpleFile file, final Database db) {
        // Passes the file's toString() result as the text to parse, so its parsing is identical to
        // the text overload.
        return add(file.toString(), db);
    }

    public Pair add(final String file, final Database db) {
        Long    playlistId = Long.valueOf(-1);
        Long    songId     = Long.valueOf(-1);
        String  title      = null;
        String  composerFirst = null;
        String  composerLast  = null;
        String  scale      = null;
        Long    bpm        = null;
        Long    sequence   = null;
        Long    pmeter     = 4L;
        Long    lmeter     = pmeter;
        String  notes      = "";
        String  lyric      = "";
        String  chord      = "";
        String  book       = "";
        boolean tab        = false;
        // lyrics are only collected once the first directive has been seen
        int skip = 1;

        // String.split drops trailing empty strings, so input made only of newlines yields no rows
        // and takes the else branch.
        String[] rows = file.split("\n");
        if (rows.length > 0) {
            // Default title only; a later title directive overrides it. The loop below starts at
            // row 0, so this row is also checked for directives.
            title = rows[0].trim();
        } else {
            skip = 0;
            title = "No Title";
        }

        if (rows.length > 1) {
            // The first word becomes the composer's first name and the rest the last name. One
            // word leaves the last name empty.
            String[] tmp = rows[1].trim().split(" ", 2);
            composerFirst = tmp[0].trim();
            if (tmp.length > 1) {
                composerLast = tmp[1].trim();
            } else {
                composerLast = "";
            }
        }

        // The first two rows are scanned again here. Until the first directive clears skip, they
        // and any other plain rows are not collected as song text.
        for (int idx = 0, sz = rows.length; idx < sz; ++idx) {
            String line = rows[idx].trim();
            String lower = line.toLowerCase(Locale.US);
            boolean directive = true;
            if        (lower.startsWith("title:")) {
                title = line.substring(6).trim();
            } else if (line.startsWith("{title:")) {
                title = line.substring(7, line.length() - 1).trim();
            } else if (line.startsWith("{t:")) {
                title = line.substring(3, line.length() - 1).trim();
            } else if (lower.startsWith("artist:")) {
                String[] tmp = line.substring(7).trim().split(" ", 2);
                composerFirst = tmp[0].trim();
                if (tmp.length > 1) {
                    composerLast = tmp[1].trim();
                } else {
                    composerLast = "";
                }
            } else if (line.startsWith("{artist:")) {
                String[] tmp = line.substring(8, line.length() - 1).trim().split(" ", 2);
                composerFirst = tmp[0].trim();
                if (tmp.length > 1) {
                    composerLast = tmp[1].trim();
                } else {
                    composerLast = "";
                }
            } else if (line.startsWith("{subtitle:")) {
                String[] tmp = line.substring(10, line.length() - 1).trim().split(" ", 2);
                composerFirst = tmp[0].trim();
                if (tmp.length > 1) {
                    composerLast = tmp[1].trim();
                } else {
                    composerLast = "";
                }
            } else if (line.startsWith("{st:")) {
                String[] tmp = line.substring(4, line.length() - 1).trim().split(" ", 2);
                composerFirst = tmp[0].trim();
                if (tmp.length > 1) {
                    composerLast = tmp[1].trim();
                } else {
                    composerLast = "";
                }
            } else if (line.startsWith("{su:")) {
                String[] tmp = line.substring(4, line.length() - 1).trim().split(" ", 2);
                composerFirst = tmp[0].trim();
                if (tmp.length > 1) {
                    composerLast = tmp[1].trim();
                } else {
                    composerLast = "";
                }
            } else if (lower.startsWith("key:")) {
                // Every 'm' in the key becomes '-', so "Am" is stored as "A-" and "C#m" as "C#-".
                scale = line.substring(4).trim().replace('m', '-');
            } else if (line.startsWith("{key:")) {
                // Braced directives drop their last character, which is expected to be the closing
                // brace, so the row must be at least as long as its prefix plus one.
                scale = line.substring(5, line.length() - 1).trim().replace('m', '-');
            } else if (lower.startsWith("original key:")) {
            } else if (lower.startsWith("tempo:")) {
                // A tempo that does not parse as a whole number falls back to 60.
                bpm = toLong(line.substring(6).trim(), 60L);
            } else if (line.startsWith("{tempo:")) {
                bpm = toLong(line.substring(7, line.length() - 1).trim(), 60L);
            } else if (line.startsWith("{album:")) {
                // Album, comment and keywords values build up in notes, one line per directive,
                // until the song is stored.
                notes = notes.concat(line.substring(7, line.length() - 1).trim() + "\n");
            } else if (line.startsWith("{a:")) {
                notes = notes.concat(line.substring(3, line.length() - 1).trim() + "\n");
            } else if (line.startsWith("{comment:")) {
                notes = notes.concat(line.substring(9, line.length() - 1).trim() + "\n");
            } else if (line.startsWith("{c:")) {
                notes = notes.concat(line.substring(3, line.length() - 1).trim() + "\n");
            } else if (line.startsWith("{guitar_comment:")) {
                notes = notes.concat(line.substring(16, line.length() - 1).trim() + "\n");
            } else if (line.startsWith("{gc:")) {
                notes = notes.concat(line.substring(4, line.length() - 1).trim() + "\n");
            } else if (line.startsWith("{keywords:")) {
                notes = notes.concat(line.substring(10, line.length() - 1).trim() + "\n");
            } else if (lower.startsWith("time:")) {
                // Example "6/8" gives pmeter 6 and lmeter 8. "C" gives 4, a lone "3" gives 3 over
                // 4, and a part that will not parse becomes 4.
                String[] tmp = line.substring(5).trim().split("/", 2);
                pmeter = tmp[0].equals("C") ? 4L : toLong(tmp[0], 4L);
                lmeter = (tmp.length == 1) ? 4L : toLong(tmp[1], 4L);
                // Replaces any chord text collected so far with the signature string, so a time
                // directive is expected before the song body.
                chord  = signature(pmeter, lmeter);
            } else if (line.startsWith("{time:")) {
                String[] tmp = line.substring(6, line.length() - 1).trim().split("/", 2);
                pmeter = tmp[0].equals("C") ? 4L : toLong(tmp[0], 4L);
                lmeter = (tmp.length == 1) ? 4L : toLong(tmp[1], 4L);
                chord  = signature(pmeter, lmeter);
            } else if (line.startsWith("{start_of_chorus") || line.startsWith("{soc")) {
                // Appends a marker character to the chord text; the end-of-chorus directive adds
                // nothing.
                chord = chord.concat("³");
            } else if (line.startsWith("{end_of_chorus") || line.startsWith("{eoc")) {
            } else if (line.startsWith("{start_of_tab") || line.startsWith("{sot")) {
                // While tab is set, non-directive rows are skipped entirely.
                tab = true;
            } else if (line.startsWith("{end_of_tab") || line.startsWith("{eot")) {
                tab = false;
            } else if (line.startsWith("{new_song") || line.startsWith("{ns")) {
            } else if (line.startsWith("{book:")) {
                String tmp = line.substring(6, line.length() - 1).trim();
                // A repeated book name, compared without regard to case, reuses the current
                // playlist. Neither book nor playlistId is reset per song, so later songs keep
                // joining it.
                if (!book.equalsIgnoreCase(tmp)) {
                    book = tmp;
                    playlistId = db.addPlaylist(book, null, FILEEXT);
                }
            } else if (line.startsWith("{number:")) {
                // A number that does not parse becomes sequence 0.
                sequence = toLong(line.substring(8, line.length() - 1).trim(), 0L);
            } else {
                directive = false;
                // Blank rows are kept only once some chord or lyric text exists, so blank rows
                // before a song's body are dropped.
                if (!tab && skip == 0 && (line.length() != 0 || chord.length() != 0 || lyric.length() != 0)) {
                    chord = chord.concat(translateChords(line));
                    lyric = lyric.concat(translateLyrics(line));
                }
            }
            // Any recognised directive clears skip, including those with empty branches such as
            // original key or end of chorus.
            if (directive) {
                skip = 0;
            }

            if (line.startsWith("{new_song") || line.startsWith("{ns") || rows[idx] == rows[rows.length - 1]) {
                if (chord.length() != 0 || lyric.length() != 0) {
                    // When no notes were gathered, the book name is stored in their place.
                    songId = db.addSong(title, composerLast, composerFirst, null, null, scale, bpm,
                            pmeter, lmeter, chord, lyric, TextUtils.isEmpty(notes) ? book : notes,
                            FILEEXT);

                    // Linking needs both ids; addSongToPlaylistUnique gets the current sequence,
                    // which may be null.
                    if (-1L != playlistId && -1L != songId) {
                        db.addSongToPlaylistUnique(playlistId, songId, sequence);
                    }
                    // --- reset
                    title      = "No Title";
                    composerFirst = null;
                    composerLast  = null;
                    scale      = null;
                    bpm        = null;
                    sequence   = null;
                    pmeter     = 4L;
                    lmeter     = pmeter;
                    notes      = "";
                    lyric      = "";
                    chord      = "";
                }
            }
        }
        // Returns the ids of the last playlist and song created, or null if neither was ever set.
        return (-1L != playlistId || -1L != songId) ? new Pair(playlistId, songId) : null;
    }

    public boolean hasMetaInfo() {
        return HAS_META_INFO;
    }

    /**
     * Builds a chord row aligned under the lyric row. Inside brackets, chord symbols are copied
     * and translated; outside them, each lyric character first uses up one unit of shrinkTo, then
     * adds a space. Example "[Am]hello": 'A' and '-' raise shrinkTo to 2, "he" uses it up, and
     * "llo" adds three spaces, giving "A-   ".
     */
    private String translateChords(String chord) {
        StringBuilder ret = new StringBuilder();
        boolean brk = false;
        int shrinkTo = 0;
        for (int idx = 0; idx < chord.length(); ++idx) {
            switch(chord.charAt(idx)) {
                // Each new chord starts its own count, dropping any units the previous chord left
                // unused.
                case '[': brk = true;
                          shrinkTo = 0;
                          continue;
                case ']': brk = false;
                          continue;
                case '#': 
                    if (brk) {
                        ret.append('#');
                        ++shrinkTo;
                    } else {
                        // A '#' outside brackets ends the line, and the rest is ignored; inside
                        // brackets it is kept as a sharp.
                        idx = chord.length();
                        continue;
                    }
                    break;
                default:
                    if (!brk) {
                        if (shrinkTo > 0) {
                            --shrinkTo;
                            continue;
                        } else {
                            ret.append(' ');
                            break;
                        }
                    }
                    // Multi-letter names are checked before the single 'm' test, so "Cmaj7"
                    // becomes "C^7" and not "C-aj7". Sus, maj and alt add 3 to shrinkTo and skip
                    // the increment below.
                    if (chord.startsWith("sus", idx)) {
                        idx += 2; shrinkTo += 3;
                        ret.append('s');
                        continue;
                    } else if (chord.startsWith("maj", idx)) {
                        idx += 2; shrinkTo += 3;
                        ret.append('^');
                        continue;
                    } else if (chord.startsWith("alt", idx)) {
                        idx += 2; shrinkTo += 3;
                        ret.append('a');
                        continue;
                    } else if (chord.startsWith("add", idx)) {
                        // Add, aug and dim each become one character, and fall through to the
                        // single increment below.
                        idx += 2;
                        ret.append('+');
                    } else if (chord.startsWith("aug", idx)) {
                        idx += 2;
                        ret.append('+');
                    } else if (chord.startsWith("dim", idx)) {
                        idx += 2;
                        ret.append('0');
                    } else if (chord.startsWith("-5", idx)) {
                        idx += 1; shrinkTo += 2;
                        ret.append("b5");
                        continue;
                    } else if (chord.startsWith("+5", idx)) {
                        idx += 1; shrinkTo += 2;
                        ret.append("#5");
                        continue;
                    } else if (chord.startsWith("-9", idx)) {
                        idx += 1; shrinkTo += 2;
                        ret.append("b9");
                        continue;
                    } else if (chord.startsWith("+9", idx)) {
                        idx += 1; shrinkTo += 2;
                        ret.append("#9");
                        continue;
                    } else if ('m' == chord.charAt(idx)) {
                        ret.append('-');
                    } else if ('H' == chord.charAt(idx)) {
                        ret.append('B');
                    } else {
                        ret.append(chord.charAt(idx));
                    }
                    // Reached by single characters and by add, aug and dim; every other chord
                    // branch above continues past it.
                    ++shrinkTo;
                    break;
            };
        }
        return ret.append('\n').toString();
    }

    /**
     * Keeps only characters outside brackets, so "[Am]hello # x" gives "hello " plus a newline. As
     * in translateChords, a '#' outside brackets ends the line.
     */
    private String translateLyrics(String chord) {
        StringBuilder ret = new StringBuilder();
        boolean brk = false;
        for (int idx = 0; idx < chord.length(); ++idx) {
            switch(chord.charAt(idx)) {
                case '[': brk = true;
                          break;
                case ']': brk = false;
                          break;
                case '#': if (!brk) {
                        idx = chord.length();
                    }
                    break;
                default:
                    if (!brk) {
                        ret.append(chord.charAt(idx));
                    }
            };
        }
        return ret.append('\n').toString();
    }

    /**
     * Any text that Long.valueOf rejects yields dflt.
     */
    private Long toLong(String str, Long dflt) {
        Long ret = dflt;
        try {
            ret = Long.valueOf(str);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Only lower meters 2, 4 and 8 get distinct suffix characters; any other value gets the same
     * suffix as 4.
     */
    private String signature(Long p, Long l) {
        String ret = p.toString();
        if        (l.equals(2L)) {
            ret = ret.concat("½");
        } else if (l.equals(4L)) {
            ret = ret.concat("¼");
        } else if (l.equals(8L)) {
            ret = ret.concat("¾");
        } else {
            ret = ret.concat("¼");
        }
        return ret;
    }

    public String lastError() {
        return NOT_SUPPORTED;
    }
}
