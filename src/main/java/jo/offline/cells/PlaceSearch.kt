package jo.offline.cells

import java.text.Normalizer
import java.util.Locale

// Local place search. Normalises text, checks that every query word occurs in an
// entry's name or aliases, accepts ONE edit between a single missing query word and an
// indexed word, and ranks matches.
object PlaceSearch {

    data class Entry(
        val id: Int,
        val name: String,
        val country: String,
        val kind: String,
        val aliases: List<String> = emptyList(),
    ) {
        val searchText: String = normalize((listOf(name) + aliases).joinToString(" "))
        val tokens: List<String> = searchText.split(*charArrayOf()).filter { it.isNotBlank() }.distinct()
    }

    fun normalize(v: String): String = v.lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFKD).replace("".toRegex(), "") }
        .replace("".toRegex(), "")
        .replace('ى', 'ي').replace('ـ', ' ')
        .replace("".toRegex(), " ")
        .trim().replace("".toRegex(), " ")

    /** True if [a] and [b] differ by at most ONE edit: a substitution, a swap of two
     *  adjacent characters, or a single inserted/removed character. */
    private fun oneEdit(a: String, b: String): Boolean {
        if (kotlin.math.abs(a.length - b.length) > 1) return false
        if (a == b) return true
        if (a.length == b.length) {
            val diff = a.indices.filter { a[it] != b[it] }
            if (diff.size == 1) return true
            if (diff.size == 2 && diff[1] == diff[0] + 1 &&
                a[diff[0]] == b[diff[1]] && a[diff[1]] == b[diff[0]]) return true // swap
            return false
        }
        val (s, l) = if (a.length < b.length) a to b else b to a
        var i = 0
        var j = 0
        var skipped = false
        while (i < s.length && j < l.length) {
            if (s[i] == l[j]) { i++ } else { if (skipped) return false; skipped = true }
            j++
        }
        return true
    }

    data class Hit(val entry: Entry, val suggested: Boolean, val score: Int)

    fun search(entries: List<Entry>, query: String, limit: Int = 30): List<Hit> {
        val nq = normalize(query)
        val words = nq.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (nq.length < 2) return emptyList()

        val out = ArrayList<Hit>()
        for (e in entries) {
            val missing = words.filter { it !in e.searchText }
            val fuzzy = missing.size == 1 && words.size >= 2 && missing[0].length >= 4 &&
                e.tokens.any { oneEdit(missing[0], it) }
            if (missing.isNotEmpty() && !fuzzy) continue

            var s = 0
            s += if (fuzzy) 0 else 100                       // exact beats suggestion
            val wantKind = when {
                "" in words || "airport" in words -> "airport"
                "" in words || "" in words || "university" in words -> "university"
                else -> ""
            }
            s += if (e.kind == wantKind) 200 else if (e.kind =="road") 0 else 30
            // Reward names that equal the query after normalisation; ties are then
            // broken by shorter name.
            if (normalize(e.name) == nq) s += 40
            out += Hit(e, fuzzy, s)
        }
        return out.sortedWith(
            compareByDescending<Hit> { it.score }.thenBy { it.entry.name.length }
        ).distinctBy { it.entry.country + "|" + it.entry.kind + "|" + normalize(it.entry.name) }.take(limit)
    }
}
