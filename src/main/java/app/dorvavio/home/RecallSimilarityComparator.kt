package app.dorvavio.home

/** Orders facts by cosine similarity to the query vector, most similar first. */
class RecallSimilarityComparator<T>(
    private val q: FloatArray
) : Comparator<GardenMemory.Fact> {
    override fun compare(a: GardenMemory.Fact, b: GardenMemory.Fact): Int {
        return compareValues(
            GardenMemory.cosine(q, GardenMemory.decode(b.emb)),
            GardenMemory.cosine(q, GardenMemory.decode(a.emb))
        )
    }
}
