package app.dorvavio.home

/** Orders facts by cosine similarity to the query vector, most similar first. */
class RecallSimilarityComparator(
    private val query: FloatArray
) : Comparator<GardenMemory.Fact> {
    /**
     * Both embeddings are decoded and scored again on every comparison, not once per fact.
     */
    override fun compare(a: GardenMemory.Fact, b: GardenMemory.Fact): Int {
        return compareValues(
            GardenMemory.cosine(query, GardenMemory.decode(b.emb)),
            GardenMemory.cosine(query, GardenMemory.decode(a.emb))
        )
    }
}
