/*
 * Empty interface; its nested IDirectSaveEnhancer adds setRedisSessionKey for the subclasses
 * DirectSaveHelper generates.
 */
package quararix.redis;

public interface IDirectSave {
	
	public interface IDirectSaveEnhancer extends IDirectSave {
		 void setRedisSessionKey(String sessionId, String key);
	}

}
