package app.dorvavio.home

/** Orders facts by cosine similarity to the given vector, most similar first. */
class StoreSimilarityComparator(
    private val vector: FloatArray
) : Comparator<GardenMemory.Fact> {
    /**
     * Every comparison decodes both embeddings and computes both cosines afresh.
     */
    override fun compare(a: GardenMemory.Fact, b: GardenMemory.Fact): Int {
        return compareValues(
            GardenMemory.cosine(vector, GardenMemory.decode(b.emb)),
            GardenMemory.cosine(vector, GardenMemory.decode(a.emb))
        )
    }
}
