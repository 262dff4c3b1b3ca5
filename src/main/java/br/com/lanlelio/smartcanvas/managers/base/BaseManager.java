package br.com.lanlelio.smartcanvas.managers.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.SecureStorageHelper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Classe genérica para todos os gerenciadores do App.<br />
 * Essa classe abstrata <b>não</b> deve ser usada diretamente, precisando sempre ser herdada.
 * Os métodos aqui definidos centralizam todo o acesso à memória primária e secundária do App,
 * encapsulando todas as preferências e salvando objetos serializáveis.<br />
 * Não acesse os métodos protegidos desta classe, eles serão acessados nos herdeiros com métodos adaptadores simples.
 * Os métodos usados diretamente aqui usam
 * <ul>
 *      <li>hasObject</li>
 *      <li>saveObject</li>
 *      <li>getObject</li>
 *      <li>removeObject</li>
 *      <li>removeAllObjects</li>
 * </ul>
 *
 * @see br.com.lanlelio.smartcanvas.helpers.SecureStorageHelper
 * @see android.content.SharedPreferences
 * @see com.google.common.cache.Cache
 */
public abstract class BaseManager {
    /**
     * Atributo que centraliza o uso do cache da aplicação.
     */
    private Cache<String, Serializable> mCache;

    /**
     * Atributo que centraliza o uso do Secure Storage da aplicação.
     */
    private SecureStorageHelper mSecurePrefs;

    /**
     * Atributo que centraliza o uso das Preferências padrão da aplicação.
     */
    private SharedPreferences mSharedPrefs;

    /**
     * Variável de contexto genérica que dá acesso a funções nativas do Android como
     * acesso aos recursos do aplicativo, às preferências, às Activities, etc
     */
    protected Context mContext;

    /**
     * Serializador JSON dos objetos armazenados no armazenamento persistente.
     *
     * @see com.google.gson.Gson
     */
    private Gson mGsonSerializer;

    protected BaseManager(Context context) {
        // Keeps only the application context, so managers held as singletons never retain an
        // Activity.
        this.mContext = context.getApplicationContext();
        mGsonSerializer = new Gson();
    }

    /**
     * Informa se foi previamente inicializado o armazenamento em Cache.
     *
     * @return <b>true</b> se o cache foi configurado e <b>false</b> caso contrário
     * @see #configCache(int, long)
     * @see com.google.common.cache.Cache
     * @see com.google.common.cache.CacheBuilder
     */
    protected boolean hasCache() {
        return (mCache != null);
    }

    /**
     * Informa se foi previamente inicializado o armazenamento em Secure Storage ou Preferences.
     *
     * @return <b>true</b> se algum armazenamento persistente foi configurado e <b>false</b> caso contrário
     * @see #configSharedPrefsStorage(String)
     * @see #configSecureStorage(String, String)
     * @see android.content.SharedPreferences
     * @see br.com.lanlelio.smartcanvas.helpers.SecureStorageHelper
     */
    protected boolean hasPersistentStorage() {
        return ((mSecurePrefs != null) || (mSharedPrefs != null));
    }

    /**
     * Inicializa o uso do Cache para garantir o armazenamento temporário rápido de dados.
     *
     * @param maxSize       A quantidade máxima de objetos a ser salvos na memória
     * @param maxAgeMinutes A quantidade em minutos de tempo de vida de um objeto
     * @see com.google.common.cache.Cache
     * @see com.google.common.cache.CacheBuilder
     * @see java.util.concurrent.TimeUnit
     */
    protected void configCache(int maxSize, long maxAgeMinutes) {
        // maxSize counts entries, and older ones are evicted once it is exceeded. Age is measured
        // from the last write, not the last read.
        mCache = CacheBuilder.newBuilder().maximumSize(maxSize)
                .expireAfterWrite(maxAgeMinutes, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Limpa todos os objetos existentes no Cache
     *
     * @see com.google.common.cache.Cache
     */
    public void clearCache() {
        if (this.hasCache()) {
            // cleanUp runs pending maintenance, then invalidateAll empties the cache. Persistent
            // storage is untouched, so the next getObject reloads entries from it.
            mCache.cleanUp();
            mCache.invalidateAll();
        }
    }

    /**
     * Desativa a variável de cache e limpar todos os itens armazenados
     */
    protected void disableCache() {
        this.clearCache();
        // After this, getObject reads persistent storage directly on every call.
        mCache = null;
    }

    /**
     * Inicializa todas as variáveis e prepara o armazenamento padrão de preferências do aplicativo,
     * desabilitando o armzenamento seguro.
     *
     * @param identifier Uma string que identifica seu acesso nas preferências
     */
    protected void configSharedPrefsStorage(String identifier) {
        // The secure and shared stores are exclusive: configuring one clears the other, so reads
        // and writes only ever reach one of them.
        mSecurePrefs = null;
        mSharedPrefs = mContext.getSharedPreferences(identifier, Context.MODE_PRIVATE);
    }

    /**
     * Inicializa todas as variáveis e prepara o armazenamento seguro de preferências,
     * desabilitando o armazenamento padrão.
     *
     * @param identifier Uma string que identifica seu acesso nas preferências
     * @param secure     Uma string que garante o acesso e a criptografia de dados neste acesso
     * @see br.com.lanlelio.smartcanvas.helpers.SecureStorageHelper
     */
    protected void configSecureStorage(String identifier, String secure) {
        mSecurePrefs = new SecureStorageHelper(mContext, identifier, secure);
        mSharedPrefs = null;
    }

    /**
     * Desativa as variáveis de armazenamento
     *
     * @see #disableCache()
     */
    protected void disablePersistentStorage() {
        // With both stores null, saveObject and removeObject skip storage and only the cache
        // remains.
        mSecurePrefs = null;
        mSharedPrefs = null;
    }

    /**
     * Verifica a existência de uma Serializable pela chave informada
     *
     * @param key Um String contendo o identificador único da Serializable
     * @return Retorna <b>true</b> caso exista uma Serializable armazenada e
     * <b>false</b> caso não exista uma Serializable atribuída
     */
    public synchronized boolean hasObject(String key) {
        // getIfPresent does not trigger loading, so this only checks. It is true if any layer
        // holds the key.
        boolean objectInCache = (mCache != null && mCache.getIfPresent(key) != null);
        boolean objectInSecurePrefs = ((mSecurePrefs != null) && (mSecurePrefs.containsKey(key)));
        boolean objectInSharedPrefs = ((mSharedPrefs != null) && (mSharedPrefs.contains(key)));

        return (objectInCache || objectInSecurePrefs || objectInSharedPrefs);
    }

    /**
     * Salva a Serializable diretamente na memória interna seguro (se houver) e no cache (se ativo).
     * Caso já exista uma Serializable salva com a mesma chave, ela será sobrescrita
     *
     * @param key A chave para identificar a Serializable a ser salva
     * @param obj Uma Serializable contendo os dados para serem salvos
     * @see java.io.Serializable
     */
    public synchronized <T extends Serializable> void saveObject(String key, T obj) {
        // Writes the cache first, then storage. Both hold the same object, with storage keeping it
        // as Gson JSON.
        if (this.hasCache()) this.saveObjectOnCache(key, obj);
        if (this.hasPersistentStorage()) this.saveObjectOnPersistentStorage(key, obj);
    }

    /**
     * Recupera a Serializable diretamente da memória interna ou do cache, caso ele exista,
     * de acordo com a chave fornecida. Caso o objeto não esteja salvo na memória interna,
     * o objeto default é retornado.
     *
     * @param key A chave para identificar a Serializable a ser recuperada
     * @param defaultValue O valor default para ser retornado caso o objeto não exista
     * @return Uma Serializable com o objeto identitificado na chave solicitada. Caso não seja
     * encontrado, o valor default é retornado
     * @see java.io.Serializable
     */
    public synchronized <T extends Serializable> T getObject(String key, Class<T> clazz, T defaultValue) {
        T obj;

        // With a cache, reads go through it, and a miss loads from storage and keeps the result.
        // Without a cache, storage is read every time.
        if (this.hasCache()) {
            obj = this.getObjectFromCache(key, clazz, true);
        }
        else {
            obj = this.getObjectFromPersistentStorage(key, clazz);
        }

        // Covers both a missing key and a swallowed load failure.
        if (obj == null) {
            obj = defaultValue;
        }

        return obj;
    }

    /**
     * Remove a Serializable armazenada tanto na memória interna como no cache da aplicação
     * de acordo com a chave fornecida. Caso o objeto não esteja salvo na memória interna,
     * nada acontece.
     *
     * @param key A chave para identificar a Serializable a ser excluída
     * @see java.io.Serializable
     */
    public synchronized <T extends Serializable> void removeObject(String key) {
        if (this.hasCache()) this.removeObjectFromCache(key);
        if (this.hasPersistentStorage()) this.removeObjectFromPersistentStorage(key);
    }

    /**
     * Remove todas as Serializable armazenadas tanto na memória interna como no cache da aplicação.
     * Caso o objeto não esteja salvo na memória interna, nada acontece.
     *
     * @see java.io.Serializable
     */
    public synchronized void removeAllObjects() {
        if (this.hasCache()) this.removeAllObjectsInCache();
        if (this.hasPersistentStorage()) this.removeAllObjectsInPersistentStorage();
    }

    /**
     * Salva uma Serializable no cache para garantir o armazenamento temporário rápido de dados.
     *
     * @param key A chave para identificar a Serializable a ser salva
     * @param obj Uma Serializable contendo os dados para serem salvos
     * @see java.io.Serializable
     * @see com.google.common.cache.Cache
     */
    private synchronized <T extends Serializable> void saveObjectOnCache(String key, T obj) {
        Log.i(this.getClass().getSimpleName(), "saveObjectOnCache: " + key);

        try {
            if (mCache != null) {
                if (obj == null) {
                    mCache.invalidate(key);
                }
                else {
                    mCache.put(key, obj);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Salva uma Serializable na memória secundária do dispositivo para garantir o armazenamento
     * permanente dos dados.
     *
     * @param key A chave para identificar a Serializable a ser salva
     * @param obj Uma Serializable contendo os dados para serem salvos
     * @see java.io.Serializable
     */
    private synchronized <T extends Serializable> void saveObjectOnPersistentStorage(String key, T obj) {
        Log.i(this.getClass().getSimpleName(), "saveObjectOnPersistentStorage: " + key);

        // Values are stored as JSON through Gson, not by Java serialization.
        String value = mGsonSerializer.toJson(obj);

        if (mSecurePrefs != null) {
            mSecurePrefs.storeStringObject(key, value);
        }
        else if (mSharedPrefs != null) {
            // commit writes synchronously, so the value is on disk before saveObject returns.
            mSharedPrefs.edit().putString(key, value).commit();
        }
    }

    /**
     * Recupera a Serializable diretamente do cache, caso ele exista e esteja válido,
     * de acordo com a chave fornecida. Se solicitado, carrega o objeto da memória secundária
     * para o cache quando ele ainda não estiver presente.
     *
     * @param key A chave para identificar a Serializable a ser recuperada.
     * @param clazz A classe usada para desserializar o objeto
     * @return Uma Serializable com o objeto identitificado na chave solicitada ou <b>null</b>
     * caso não seja encontrado.
     * @see java.io.Serializable
     */
    private synchronized <T extends Serializable> T getObjectFromCache(String key, Class<T> clazz, boolean saveOnCache) {
        Log.i(this.getClass().getSimpleName(), "getObjectFromCache: " + key);

        try {
            if (mCache != null) {
                if (saveOnCache) {
                    try {
                        // Guava's get runs the loader only on a miss and caches whatever the
                        // loader returns.
                        return (T) mCache.get(key, new Callable<Serializable>() {
                            @Override
                            public Serializable call() throws Exception {
                                T obj = getObjectFromPersistentStorage(key, clazz);
                                if (obj != null) {
                                    return obj;
                                }
                                else {
                                    // Guava caches reject null values, so absence is signalled by
                                    // throwing. The exception arrives wrapped in
                                    // ExecutionException, is dropped, and the method returns null.
                                    throw new Exception("OBJECT_NOT_IN_CACHE");
                                }
                            }
                        });
                    }
                    catch (ExecutionException e) {}
                }
                else {
                    // A plain lookup with no load from storage.
                    return (T)mCache.getIfPresent(key);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Recupera a Serializable diretamente da memória secundária do dispositivo,
     * de acordo com a chave fornecida.
     *
     * @param key A chave para identificar a Serializable a ser recuperada.
     * @param clazz A classe usada para desserializar o objeto
     * @return Uma Serializable com o objeto identificado na chave solicitada ou <b>null</b>
     * caso não seja encontrado.
     * @see java.io.Serializable
     */
    private synchronized <T extends Serializable> T getObjectFromPersistentStorage(String key, Class<T> clazz) {
        Log.i(this.getClass().getSimpleName(), "getObjectFromPersistentStorage: " + key);

        String value = null;

        // Only one store is set at a time, so at most one branch applies. When the key is absent,
        // value stays null.
        if ((mSecurePrefs != null) && mSecurePrefs.containsKey(key)) {
            value = mSecurePrefs.retrieveStringObject(key);
        }
        else if ((mSharedPrefs != null) && mSharedPrefs.contains(key)) {
            value = mSharedPrefs.getString(key, "");
        }

        // Gson returns null for a null string, so an absent key yields null rather than an error.
        return mGsonSerializer.fromJson(value, clazz);
    }

    /**
     * Remove a Serializable salva no cache de acordo com a chave fornecida.
     *
     * @param key A chave para identificar a Serializable a ser removida
     * @see java.io.Serializable
     */
    private synchronized <T extends Serializable> void removeObjectFromCache(String key) {
        Log.i(this.getClass().getSimpleName(), "removeObjectFromCache: " + key);

        try {
            if (mCache != null) {
                mCache.invalidate(key);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove a Serializable armazenada diretamente na memória secundária do dispositivo,
     * de acordo com a chave fornecida.
     *
     * @param key A chave para identificar a Serializable a ser removida.
     * @see java.io.Serializable
     */
    private synchronized <T extends Serializable> void removeObjectFromPersistentStorage(String key) {
        Log.i(this.getClass().getSimpleName(), "removeObjectFromPersistentStorage: " + key);

        if (mSecurePrefs != null) {
            mSecurePrefs.removeStringObject(key);
        }
        else if (mSharedPrefs != null) {
            // commit removes the key synchronously before returning.
            mSharedPrefs.edit().remove(key).commit();
        }
    }

    /**
     * Remove TODAS as Serializable salvas no cache.
     *
     * @see java.io.Serializable
     */
    private void removeAllObjectsInCache() {
        // This method is not synchronized itself, but it is only called from the synchronized
        // removeAllObjects.
        Log.i(this.getClass().getSimpleName(), "removeAllObjectsInCache");

        try {
            if (mCache != null) {
                mCache.invalidateAll();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove TODAS as Serializable armazenadas diretamente na memória secundária do dispositivo.
     *
     * @see java.io.Serializable
     */
    private void removeAllObjectsInPersistentStorage() {
        Log.i(this.getClass().getSimpleName(), "removeAllObjectsInPersistentStorage");

        if (mSecurePrefs != null) {
            mSecurePrefs.clear();
        }
        else if (mSharedPrefs != null) {
            // edit().clear() removes every key in this preferences file, not only the keys this
            // class wrote.
            mSharedPrefs.edit().clear().commit();
        }
    }
}
