package app.dorvavio.home

/** Orders facts by cosine similarity to the given vector, most similar first. */
class StoreSimilarityComparator<T>(
    private val v: FloatArray
) : Comparator<GardenMemory.Fact> {
    override fun compare(a: GardenMemory.Fact, b: GardenMemory.Fact): Int {
        return compareValues(
            GardenMemory.cosine(v, GardenMemory.decode(b.emb)),
            GardenMemory.cosine(v, GardenMemory.decode(a.emb))
        )
    }
}
