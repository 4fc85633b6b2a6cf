/*
 * A link rule that pairs a URL regex with a LinkAction, with value semantics so that equal rules
 * compare and hash alike.
 */
package app.config.model

class CustomExternalLinkPolitic(@JvmField val url: Regex, @JvmField val politic: LinkAction) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CustomExternalLinkPolitic

        // Regexes are compared by pattern text, so two rules whose patterns match but whose
        // options differ count as equal.
        if (url.pattern != other.url.pattern) return false
        if (politic != other.politic) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.pattern.hashCode()
        result = 31 * result + politic.hashCode()
        return result
    }

    override fun toString(): String {
        return "CustomExternalLinkPolitic(url=$url, politic=$politic)"
    }
}
