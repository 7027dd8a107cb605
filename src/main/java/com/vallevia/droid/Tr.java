/*
 * Translates the English sentences vallevia shows into Russian or Chinese. load and loadErrors
 * read UTF-8 tab-separated rows into static tables, and both share the class lock with clear and
 * with the lookups in in and errorSentence. in tries the error sentences and templates first, then
 * the fixed table. For Russian text with no table entry, it falls back to Dynamic, which rebuilds
 * sentences that carry counts or values from their English prefixes and suffixes. The current
 * language is a volatile static read without the lock by t, f and hours. Loading again adds rows
 * to the tables or replaces rows already there.
 */
package com.vallevia.droid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translation of the sentences vallevia shows the user. Fixed sentences come from a table, error
 * sentences may be templates with {@code %s} values, and Russian sentences that carry counts or
 * other values are built by {@link Dynamic}.
 */
final class Tr {

    /**
     * Language codes; Chinese reads column 1 of a row, and every other non-English value reads
     * column 0.
     */
    static final int ENGLISH = 0;
    static final int RUSSIAN = 1;
    static final int CHINESE = 2;

    // Map of English to String[Russian, Chinese]
    private static final Map<String, String[]> TABLE = new HashMap<String, String[]>();

    /**
     * Templates are tried in load order, and the first one whose pattern matches wins.
     */
    private static final List<Template> ERROR_TEMPLATES = new ArrayList<Template>();
    private static final Map<String, String[]> ERROR_SENTENCES = new HashMap<String, String[]>();

    /**
     * Volatile so that a value set on one thread is seen by t and hours on others without taking
     * the class lock.
     */
    private static volatile int language = ENGLISH;

    private Tr() {
    }

    static void setLanguage(final int value) {
        // A value outside 0..2 falls back to English, so 7 or -1 both give ENGLISH.
        language = value >= ENGLISH && value <= CHINESE ? value : ENGLISH;
    }

    static int language() {
        return language;
    }

    static synchronized void load(final InputStream in) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // The -1 limit keeps trailing empty columns, so "key\tru\t" yields three columns and
            // is kept rather than skipped.
            final String[] cols = line.split("\t", -1);
            // Rows without exactly three columns, or with an empty English key, are ignored; an
            // empty translation column is stored and later treated as missing.
            if (cols.length != 3 || cols[0].isEmpty()) {
                continue;
            }
            // A repeated English key replaces the earlier row.
            TABLE.put(unescape(cols[0]),
                    new String[]{unescape(cols[1]), unescape(cols[2])});
        }
    }

    /**
     * Loads the error sentences. An English sentence with {@code %s} in it becomes a template whose
     * filled-in values are translated in turn; any other sentence is matched as a whole.
     */
    static synchronized void loadErrors(final InputStream in) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            final String[] cols = line.split("\t", -1);
            if (cols.length != 3 || cols[0].isEmpty()) {
                continue;
            }
            final String english = unescape(cols[0]);
            final String[] translated = new String[]{unescape(cols[1]), unescape(cols[2])};
            if (english.contains("%s")) {
                // each %s becomes a lazy capture group between quoted literal parts
                final Pattern shape = Pattern.compile("^"
                        + Pattern.quote(english).replace("%s", "\\E(.+?)\\Q") + "$", Pattern.DOTALL);
                ERROR_TEMPLATES.add(new Template(shape, translated));
            } else {
                // A repeated sentence replaces the earlier one.
                ERROR_SENTENCES.put(english, translated);
            }
        }
    }

    /**
     * Once cleared, lookups return the English, apart from Russian sentences that Dynamic builds
     * and the forms given by hours.
     */
    static synchronized void clear() {
        TABLE.clear();
        ERROR_TEMPLATES.clear();
        ERROR_SENTENCES.clear();
    }

    /**
     * A backslash before n gives a newline, before t gives a tab, and before any other character
     * keeps that character, so \\ gives one backslash; a trailing lone backslash is kept as is.
     */
    private static String unescape(final String raw) {
        if (raw.indexOf('\\') < 0) {
            return raw;
        }
        final StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            final char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                i++;
                final char n = raw.charAt(i);
                out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The sentence in the current language; text without a translation passes unchanged. */
    static String t(final String english) {
        return in(english, language);
    }

    /** The sentence in the given language. */
    static String in(final String english, final int lang) {
        // Null and empty text are returned unchanged before any table is touched.
        if (english == null || english.isEmpty()) {
            return english;
        }
        // Error sentences take priority over the fixed table when both hold the same English.
        final String translated = errorSentence(english, lang);
        if (translated != null) {
            return translated;
        }
        final String[] row;
        // Same lock as the synchronized loaders, so a read never overlaps a HashMap being filled.
        synchronized (Tr.class) {
            row = TABLE.get(english);
        }
        // Chinese has no built-up fallback; a missing row or an empty column returns the English.
        if (lang == CHINESE) {
            return row != null && !row[1].isEmpty() ? row[1] : english;
        }
        if (lang != RUSSIAN) {
            return english;
        }
        if (row != null && !row[0].isEmpty()) {
            return row[0];
        }
        // Reached only when the table has no Russian for the text, so a table row overrides
        // Dynamic's wording.
        return Dynamic.russian(english);
    }

    /** {@link #t}, formatted with the given values. */
    static String f(final String english, final Object... args) {
        // The translation is used as the format, so it must keep the English placeholders in
        // number and order; Locale.US keeps the number formatting fixed.
        return String.format(Locale.US, t(english), args);
    }

    /**
     * The translated error sentence or filled-in template, or null when none matches or it has no
     * translation in the language.
     */
    private static String errorSentence(final String english, final int lang) {
        // English never needs a template, so it skips the lock and the pattern scan.
        if (lang == ENGLISH) {
            return null;
        }
        synchronized (Tr.class) {
            final String[] exact = ERROR_SENTENCES.get(english);
            if (exact != null) {
                return pick(exact, lang);
            }
            // With several %s values, the lazy groups give earlier values as few characters as the
            // full match allows, so "read %s: %s" against "read a: b: c" gives "a" and "b: c".
            for (final Template shape : ERROR_TEMPLATES) {
                final Matcher filled = shape.pattern.matcher(english);
                if (!filled.matches()) {
                    continue;
                }
                // A template with no translation in this language leaves the English as it is.
                final String format = pick(shape.translated, lang);
                if (format == null) {
                    return null;
                }
                // Each captured value is translated as an error sentence in turn, so nested errors
                // come out fully translated; a value that matches nothing stays in English. The
                // recursion runs while the lock is held, which Java locks allow because they are
                // reentrant.
                final Object[] inner = new Object[filled.groupCount()];
                for (int i = 0; i < inner.length; i++) {
                    final String value = filled.group(i + 1);
                    final String translated = errorSentence(value, lang);
                    inner[i] = translated != null ? translated : value;
                }
                // The translated template's %s slots are filled in capture order with the possibly
                // translated values.
                return String.format(Locale.US, format, inner);
            }
            return null;
        }
    }

    /** The translation in the language, or null when its column is empty. */
    private static String pick(final String[] translated, final int lang) {
        // Column 1 holds Chinese and column 0 holds Russian.
        final String text = lang == CHINESE ? translated[1] : translated[0];
        return text.isEmpty() ? null : text;
    }

    /** "<n> hours" with the plural form of the current language. */
    static String hours(final int n) {
        // Chinese has no plural form, so only the number and unit are joined.
        if (language == CHINESE) {
            return n + " 小时";
        }
        if (language == RUSSIAN) {
            // For example, 21 gives час, 3 gives часа and 11 gives часов.
            return n + " " + Dynamic.plural(n, "час", "часа", "часов");
        }
        return n + (n == 1 ? " hour" : " hours");
    }

    /** An error sentence with values: the pattern it matches and its translations. */
    private static final class Template {
        /**
         * The pattern comes from the English template, and translated holds the Russian and
         * Chinese formats with the same %s slots.
         */
        final Pattern pattern;
        final String[] translated;

        Template(final Pattern pattern, final String[] translated) {
            this.pattern = pattern;
            this.translated = translated;
        }
    }

    /**
     * Russian for sentences that carry counts or other values and so cannot be table keys.
     */
    static final class Dynamic {

        private Dynamic() {
        }

        /** Russian for the reasons listed with skipped entries. */
        private static final String[][] SKIP = {
            {"skipped ", "пропущено "},
            {" already saved", " уже есть"},
            {"malformed link", "битая ссылка"},
            {"tcp with an http header", "tcp с http-заголовком"},
            {"httpupgrade transport", "транспорт httpupgrade"},
            {"kcp transport", "транспорт kcp"},
            {"quic transport", "транспорт quic"},
            {"trojan over reality", "trojan через reality"},
            {"vless encryption", "шифрование vless"},
            {"invalid vless id", "неверный id vless"},
            {"invalid vmess id", "неверный id vmess"},
            {"vmess does not use flow", "у vmess нет flow"},
            {"shadowsocks plugin", "плагин shadowsocks"},
            {"shadowsocks userinfo that does not decode", "нечитаемые данные shadowsocks"},
            {"shadowsocks cipher that is not a name", "нечитаемый шифр shadowsocks"},
            {"happ link that does not open", "нераскрываемая ссылка happ"},
            {"malformed profile entry", "битая запись профиля"},
            {"hysteria v1", "hysteria 1"},
            {"unsupported trojan transport", "trojan через неподдерживаемый транспорт"},
            {"shadowsocks over another transport", "shadowsocks не через tcp"},
            {"socks over tls", "socks через tls"},
            {"link too long", "слишком длинная ссылка"},
            {", other ", ", прочее "},
        };

        /**
         * Each English phrase in SKIP is replaced everywhere in the text in array order, so a
         * later phrase only matches text that earlier replacements left unchanged.
         */
        private static String skipTail(String counted) {
            for (final String[] wanted : SKIP) {
                counted = counted.replace(wanted[0], wanted[1]);
            }
            return counted;
        }

        /** Russian plural form for the number: one, few or many. */
        static String plural(final long n, final String one, final String few, final String many) {
            // Only the last two digits matter: 1, 21 and 101 take one; 2–4 and 22–24 take few;
            // 11–14, 0 and 5–20 take many.
            final long m = Math.abs(n) % 100;
            final long last = m % 10;
            if (last == 1 && m != 11) {
                return one;
            }
            return last >= 2 && last <= 4 && (m < 12 || m > 14) ? few : many;
        }

        /** The verbs that open a server count, and their Russian forms. */
        private static final String[] VERBS = {"imported ", "removed ", "refreshed "};
        /**
         * Matched to VERBS by index.
         */
        private static final String[] VERBS_RU = {"импортировано", "удалено", "обновлено"};
        /**
         * Digits then " server" with anything after it, so the count is parsed from group 1 and
         * the rest is rewritten.
         */
        private static final Pattern COUNT = Pattern.compile("^(\\d+)( server.*)$", Pattern.DOTALL);

        /** Russian for "<verb> <n> server(s)...", or null when the text has another shape. */
        private static String serverCount(final String english) {
            // The first verb that prefixes the text decides; if the rest is not "<digits>
            // server...", null is returned without trying the other verbs.
            for (int v = 0; v < VERBS.length; v++) {
                if (!english.startsWith(VERBS[v])) {
                    continue;
                }
                final Matcher count = COUNT.matcher(english.substring(VERBS[v].length()));
                if (!count.matches()) {
                    return null;
                }
                final int n = Integer.parseInt(count.group(1));
                // For "imported 3 server(s) from the first 512 KB", the tail "(s) from the first
                // 512 KB" becomes " из первых 512 КБ", and the result is "импортировано 3 сервера
                // из первых 512 КБ".
                String tail = count.group(2).substring(" server".length())
                        .replace("(s)", "")
                        .replace(" from the first 512 KB", " из первых 512 КБ")
                        .replace(" (list full)", " (список заполнен)");
                tail = skipTail(tail);
                return VERBS_RU[v] + " " + n + " " + plural(n, "сервер", "сервера", "серверов") + tail;
            }
            return null;
        }

        /** Russian for the reason a subscription fetch failed; an unknown reason stays as it is. */
        private static String fetchReason(final String why) {
            // The shapes are checked in this order, and the first match wins; the host or address
            // part is copied unchanged into the Russian.
            if (why.startsWith("cannot resolve or connect to ")) {
                return "не удалось найти или подключиться к " + why.substring("cannot resolve or connect to ".length());
            }
            if (why.startsWith("tls or connection to ") && why.endsWith(" failed")) {
                return "ошибка TLS или соединения с "
                        + why.substring("tls or connection to ".length(), why.length() - " failed".length());
            }
            if (why.endsWith(" did not answer the tls handshake in time")) {
                return why.substring(0, why.length() - " did not answer the tls handshake in time".length())
                        + " не ответил на TLS-рукопожатие вовремя: возможно, сеть блокирует соединение с этим адресом";
            }
            if (why.endsWith(" took the request but did not answer in time")) {
                return why.substring(0, why.length() - " took the request but did not answer in time".length())
                        + " принял запрос, но не ответил вовремя";
            }
            // Checked before " answered HTTP ", so "host timed out after HTTP 200" becomes "host
            // не успел ответить: HTTP 200".
            final int late = why.indexOf(" timed out after HTTP ");
            if (late >= 0) {
                return why.substring(0, late) + " не успел ответить: HTTP "
                        + why.substring(late + " timed out after HTTP ".length());
            }
            final int answer = why.indexOf(" answered HTTP ");
            if (answer >= 0) {
                return why.substring(0, answer) + " ответил HTTP "
                        + why.substring(answer + " answered HTTP ".length());
            }
            if (why.endsWith(" sent a response vallevia cannot read")) {
                return why.substring(0, why.length() - " sent a response vallevia cannot read".length())
                        + " прислал ответ, который vallevia не может прочитать";
            }
            if (why.startsWith("the subscription from ") && why.endsWith(" is too large")) {
                return "подписка с "
                        + why.substring("the subscription from ".length(), why.length() - " is too large".length())
                        + " слишком большая";
            }
            if (why.endsWith(" redirected too often or to an unusable address")) {
                return why.substring(0, why.length() - " redirected too often or to an unusable address".length())
                        + " перенаправляет слишком много раз или на неподходящий адрес";
            }
            if (why.equals("the subscription url is invalid")) {
                return "неверная ссылка на подписку";
            }
            if (why.equals("no reason given")) {
                return "причина неизвестна";
            }
            return why;
        }

        /**
         * Empty text is not all digits, so a sentence starting with " server" is not taken as a
         * count; only ASCII 0–9 count as digits.
         */
        private static boolean allDigits(final String s) {
            if (s.isEmpty()) {
                return false;
            }
            for (int i = 0; i < s.length(); i++) {
                final char c = s.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }

        /** Russian built from the English sentence; text of another shape stays unchanged. */
        static String russian(final String english) {
            // The sentence shapes are tested in order, and the first match returns; the value
            // inside each is either passed to fetchReason or skipTail or copied as it is.
            if (english.startsWith("fetch failed: ")) {
                return "не удалось загрузить подписку: "
                        + fetchReason(english.substring("fetch failed: ".length()));
            }
            if (english.startsWith("subscription added, refresh failed: ")) {
                return "подписка добавлена, но не загрузилась: "
                        + fetchReason(english.substring("subscription added, refresh failed: ".length()));
            }
            if (english.startsWith("subscription added, no server vallevia can run in the first 512 KB (")) {
                return "подписка добавлена, но в первых 512 КБ нет "
                        + "серверов, которые vallevia может запустить ("
                        + skipTail(english.substring("subscription added, no server vallevia can run in the first 512 KB (".length()));
            }
            if (english.startsWith("subscription added, no server vallevia can run (")) {
                return "подписка добавлена, но в ней нет "
                        + "серверов, которые vallevia может запустить ("
                        + skipTail(english.substring("subscription added, no server vallevia can run (".length()));
            }
            if (english.startsWith("subscription added, ") && english.contains(" server")) {
                // "imported " is added so serverCount can parse the count, and the Russian verb is
                // then removed: "subscription added, 2 server(s)" gives "подписка добавлена, 2
                // сервера".
                final String counted = serverCount("imported " + english.substring("subscription added, ".length()));
                if (counted != null) {
                    return "подписка добавлена, "
                            + counted.replace("импортировано ", "");
                }
            }
            if (english.startsWith("no server vallevia can run in the first 512 KB (")) {
                return "в первых 512 КБ подписки нет серверов, которые vallevia может запустить ("
                        + skipTail(english.substring("no server vallevia can run in the first 512 KB (".length()));
            }
            if (english.startsWith("no server vallevia can run (")) {
                return "нет серверов, которые vallevia может запустить ("
                        + skipTail(english.substring("no server vallevia can run (".length()));
            }
            if (english.startsWith("no server vallevia can run in this file (")) {
                return "в этом файле нет серверов, которые vallevia может запустить ("
                        + skipTail(english.substring("no server vallevia can run in this file (".length()));
            }
            final String counted = serverCount(english);
            if (counted != null) {
                return counted;
            }
            int at = english.indexOf(" server");
            // The text before " server" must be all digits, so "no server ..." falls through; "5
            // servers until X" drops the "s" and becomes "5 серверов до X".
            if (at >= 0 && allDigits(english.substring(0, at))) {
                final long n = Long.parseLong(english.substring(0, at));
                String tail = english.substring(at + " server".length());
                if (tail.startsWith("s")) {
                    tail = tail.substring(1);
                }
                tail = tail.replace("until ", "до ");
                // "expired" is translated only when the tail ends with it.
                if (tail.endsWith("expired")) {
                    tail = tail.replace("expired", "истёк");
                }
                return n + " " + plural(n, "сервер", "сервера", "серверов") + tail;
            }
            at = english.indexOf(" single config");
            if (at >= 0 && allDigits(english.substring(0, at) )) {
                final long n = Long.parseLong(english.substring(0, at));
                String tail = english.substring(at + " single config".length());
                if (tail.startsWith("s")) {
                    tail = tail.substring(1);
                }
                return n + " " + plural(n, "отдельная конфигурация", "отдельные конфигурации", "отдельных конфигураций") + tail;
            }
            // "250 ms" becomes "250 мс"; a non-numeric prefix falls through to the later checks.
            if (english.endsWith(" ms")) {
                final String n = english.substring(0, english.length() - 3);
                if (allDigits(n)) {
                    return n + " мс";
                }
            }
            if (english.startsWith("Version ")) {
                return "Версия " + english.substring("Version ".length());
            }
            if (english.startsWith("until ")) {
                return "до " + english.substring("until ".length());
            }
            // Text of no known shape is returned as it came, in English.
            return english;
        }
    }

}
