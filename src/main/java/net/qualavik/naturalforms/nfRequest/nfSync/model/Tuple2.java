package net.qualavik.naturalforms.nfRequest.nfSync.model;

/** An immutable pair: a sync script entry with the server data fetched for it. */
public class Tuple2<V1, V2> {
    private final V1 v1;
    private final V2 v2;

    public Tuple2(V1 v1, V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public V1 getV1() {
        return v1;
    }

    public V2 getV2() {
        return v2;
    }
}
