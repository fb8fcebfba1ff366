package com.dalrator.trafikterkep.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Méretkorlátos LRU cache.
 * A Cache méretét bájtban määadva lehet korlátozni.
 * A benne tárolható objektumokat a CachedObject osztály leszármazottjaiként kell tezrvezni.
 * A tárolt objektum méretét a getObjectSize() fuggéynel kell megadni. 
 * Az objektumok egy LRU cachet alkotnak, tehát a legkevésbé használt elem kerül az újabb elemek beszúrásakor kidobásra.
 * A cahce-ben lévő elemeket az azonosítójuk alapján keresi meg.
 * 
 *
 * @param <K>  Az azonosító típusa.
 * @param <V>  A cachelni kívánt osztály. Leszármazottja kell legyen a CachedObject osztálynak.
 */
public class Cache<K,V extends Cache.CachedObject>{

	/**
	 * Objects form a doubly linked list: next points toward first (most recently used), and prev
	 * points toward last (next to be evicted).
	 */
	public abstract static class CachedObject{
		/**
		 * Ez az objektum azonosítására szolgál a cachen belül. A Cache-en belül lezárólag a 2 mező áll rendelkezésre
		 * (next, prev) a lista összeláncolására.
		 */
		protected Object key;
		/**
		 * Az objektum mérete bájtban.
		 */
		abstract public int getObjectSize();
		
		/**
		 * Előző elem a Cache-ben, az MRU (most recently used) lancban.
		 */
		protected CachedObject prev = null;
		
		/**
		 * Következő elem a Cache-ben, az MRU (most recently used) lancban.
		 */
		protected CachedObject next = null;
	}
	
	private Map<K,V> cache = new HashMap<K, V>();
	
	protected int totalSize = 0;
	/**
	 * Default limit of 1048576, in the units returned by getObjectSize.
	 */
	protected int maxSize = 1*1024*1024;
	protected CachedObject first = null;
	protected CachedObject last = null;
	protected Map<K, SoftReference<V>> softMap = new HashMap<K, SoftReference<V>>();

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int cache_maxsize) {
		this.maxSize = cache_maxsize;
		this.checkSizeLimit();
	}

	/**
	 * softMap is not cleared, so get can still revive objects evicted earlier.
	 */
	public void clear(){
		cache.clear();
		totalSize = 0;
		first = null;
		last = null;
	}
	
	/**
	 * The old entry for the key is removed first so its size is not counted twice. An object whose
	 * size alone reaches maxSize is evicted right away.
	 */
	public void put(K key, V object){
		object.key = key;
		remove(key);
		cache.put(key, object);
		totalSize+=object.getObjectSize();
		addToFirst(object);
		this.checkSizeLimit();
	}
	
	public void remove(K key){
		if (cache.containsKey(key)){
			V object = cache.remove(key);
			totalSize-=object.getObjectSize();
			removeFromList(object);
		}
	}
	
	/**
	 * On a miss, an evicted object that is still softly reachable is reinserted as most recent.
	 * Its soft entry is dropped either way.
	 */
	public V get(K key){
		V tmp = cache.get(key);
		if (tmp!=null){
			objectToFirst(tmp);
		}else{
			SoftReference<V> ref = this.softMap.get(key);
			if (ref!=null){
				V weak = ref.get();
				this.softMap.remove(key);
				if (weak!=null){
					this.put(key, weak);
					tmp = weak;
				}
			}
		}
		return tmp;
	}
	
	public boolean contains(K key){
		return cache.containsKey(key);
	}
	
	private void checkSizeLimit(){
		// Evicts from last until totalSize is strictly below maxSize. Evicted objects stay
		// reachable only through softMap.
		while (totalSize>=maxSize){
			CachedObject tmp = last;
			if (tmp==null) break;
			this.cache.remove(tmp.key);
			this.totalSize-=tmp.getObjectSize();
			removeFromList(tmp);
			SoftReference<V> ref = new SoftReference<V>((V) tmp);
			this.softMap.put((K) tmp.key, ref);
		}
	}
	
	private void objectToFirst(CachedObject object){
		if (object==this.first) return;
			object.next.prev = object.prev;
		if (object==this.last){
			this.last = object.next;
		}else{
			object.prev.next = object.next;
		}
		object.next = null;
		object.prev = this.first;
		this.first.next = object;
		this.first = object;
	}
	
	private void removeFromList(CachedObject object){
		// A single-element list becomes empty.
		if (this.first==this.last){
			this.first = this.last = null;
		}else if (object==this.first){
			object.prev.next = object.next;
			this.first = object.prev;
		}else if (object==this.last){
			object.next.prev = object.prev;
			this.last = object.next;
		}else{
			object.next.prev = object.prev;
			object.prev.next = object.next;
		}		
	}
	
	private void addToFirst(CachedObject object){
		object.next = null;
		object.prev = this.first;
		if (this.first==null){
			this.last = object;
		}else{
			this.first.next = object;
		}		
		this.first = object;
	}
	
	
}
