/*
 * Hands out names made of a prefix and a counter from 1, and remembers the name given to each pair
 * of keys.
 */
package com.pelretix.vectordraw.icon;

public class UniqueNameMap<KA, KB> {
    PairMap<KA, KB, String> nameMap = new PairMap<KA,KB,String>();

    private String prefix;
    private int counter = 1;

    public UniqueNameMap(String prefix) {
        this.prefix = prefix;
    }

    private String nextName() {
        return prefix + (counter++);
    }

    public String getName(KA ka, KB kb) {
        return nameMap.find(ka,kb);
    }

    public boolean contains(KA ka, KB kb) {
        return nameMap.find(ka,kb) != null;
    }

    public boolean isAllowed(KA ka, KB kb) {
        return true;
    }

    /**
     * With register set, a pair that already has a name gets null, and otherwise the new name is
     * stored. Without it, a name is made but not stored, and a counter value is still used up.
     */
    public String generate(KA ka, KB kb, boolean register) {
        if (register)
        {
            if (contains(ka,kb)) return null;
        }
        if (!isAllowed(ka,kb)) return null;

        String name = nextName();
        if (register)
        {
            nameMap.put(ka, kb, name);
        }
        return name;
    }

}
