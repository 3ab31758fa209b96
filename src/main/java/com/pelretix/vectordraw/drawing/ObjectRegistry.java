/*
 * Gives each registry an integer id that survives a saved Bundle. saveTo stores the id under key
 * plus ".Id", and restore looks it up again in a process-wide list of weak entries guarded by
 * LOCK. The constructor registers every instance, and finalize removes entries whose referents are
 * gone. Each instance also holds its Document weakly, owns a PictureCache bound to itself, and
 * keeps an active flag with a counter of setActive calls.
 */
package com.pelretix.vectordraw.drawing;

import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.cache.PictureCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ObjectRegistry {
    
    // Instances are tracked through weak references, so the registry never 
    // keeps them alive.
    
    // Each instance gets an id that can be saved into a Bundle and used to 
    // find the same instance again when the state is restored.
    
    private static final Object LOCK = new Object();
    private static final ArrayList<RegistryEntry> ENTRIES 
            = new ArrayList<>(10);
    
    /**
     * Ids count up from 0 and are never reused, so the -1 default in restore can't match a live
     * entry.
     */
    private static int nextId = 0;
    
    private static class RegistryEntry {
        
        final int id;
        final WeakReference<ObjectRegistry> ref;
        
        RegistryEntry(int id, ObjectRegistry ref) {
            
            this.id = id;
            this.ref = new WeakReference<>(ref);
        }
    }

    /**
     * Matches by identity. Cleared references never match a live registry, so their entries stay
     * until unregister runs.
     */
    private static RegistryEntry findEntry(ObjectRegistry objectRegistry) {
        
        synchronized (LOCK) {
            
            Iterator<RegistryEntry> iterator = ENTRIES.iterator();
            
            while (iterator.hasNext()) {
                
                RegistryEntry entry = iterator.next();
                
                if (entry.ref.get() == objectRegistry) {
                    return entry;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns null when the bundle holds no id for key, or when the registry with that id has been
     * collected or removed.
     */
    public static ObjectRegistry restore(String key, Bundle bundle) {
        
        int key2 = bundle.getInt(key + ".Id", -1);
        
        return findById(key2);
    }
    
    private static ObjectRegistry findById(int id) {
        
        synchronized (LOCK) {
            
            for (RegistryEntry entry : ENTRIES) {
                
                if (entry.id == id) {
                    return entry.ref.get();
                }
            }
        }
        
        return null;
    }
    
    /**
     * The constructor has already registered the instance, so this normally finds an entry; a
     * fresh id is assigned only if that entry was removed. findEntry takes LOCK again, which a
     * Java monitor allows on the same thread.
     */
    private static int getOrAssignId(ObjectRegistry objectRegistry) {
        
        synchronized (LOCK) {
            
            RegistryEntry entry = findEntry(objectRegistry);
            
            if (entry == null) {
                
                entry = new RegistryEntry(nextId++, objectRegistry);
                ENTRIES.add(entry);
            }
            
            App.check(entry != null);
            
            return entry.id;
        }
    }
    
	public static boolean saveTo(String key, Bundle bundle, 
			ObjectRegistry objectRegistry) {
		
		if (objectRegistry != null) {
		
			bundle.putInt(key + ".Id", 
					getOrAssignId(objectRegistry));
			
			return true;
		}
		
		return false;
	}
	
	private static void register(ObjectRegistry objectRegistry) {
	    synchronized (LOCK) {
	        ENTRIES.add(new RegistryEntry(nextId++, objectRegistry));
	    }
	}
	
	/**
	 * Removes this registry's entry if it is still found, then prunes every entry whose referent
	 * is gone, which findEntry never does on its own.
	 */
	private static void unregister(ObjectRegistry objectRegistry) {
	    synchronized (LOCK) {
	        
	        RegistryEntry entry = findEntry(objectRegistry);
	        
	        if (entry != null) {
	            ENTRIES.remove(entry);
	        }
	        
	        Iterator<RegistryEntry> iterator = ENTRIES.iterator();
	        
	        while (iterator.hasNext()) {
	            if (iterator.next().ref.get() == null) {
	                iterator.remove();
	            }
	        }
	    }
	}
    
    private final WeakReference<Document> owner;
    private final PictureCache binding;
    private int changeCount = 0;
    
    private boolean active = false;
    
    public ObjectRegistry(final Document owner) {
        
        App.check(owner != null);
        
        this.owner = new WeakReference<Document>(owner);
        this.binding = new PictureCache(this);
        register(this);
    }
    
    public Document getOwner() {
        return this.owner.get();
    }
    
    public PictureCache getBinding() {
        return this.binding;
    }
        
    public int getChangeCount() {
        return this.changeCount;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregister(this);
    }
    
    public void setActive(boolean state) {
        this.active = state;
        // Counts every call, even one that leaves the state unchanged.
        this.changeCount++;
    }
}
