/*
 * Drives an external key through the VSGService singleton and reports each outcome as an
 * ExternalKeyServiceExcuteResult to one registered listener. Presence checks and PIN checks run in
 * AsyncTasks, and onPostExecute maps the service's boolean or integer answer to a result.
 * Certificate caching runs on a worker thread. It wipes the external cert tree, has the service
 * write certificate files into the RSA and SM2 directories, then rebuilds the database cert rows
 * from those files. The check methods write mExternalKeyType under the instance lock and the tasks
 * they start read it, and the listener is read when a result arrives, except in caching, which
 * takes it at call time.
 */
package com.torbezo.trustaccess.logic;

import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torbezo.trustaccess.certinstaller.CredentialHelper;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.tools.CertInfo;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//管理外置key service
public class ExternalKeyManager {
    //类型
    public static enum ExternalKeyTypeDetail {EXTERNAL_KEY_TYPE_SANSEC_CUSTOM,EXTERNAL_KEY_TYPE_COMMON_SKF};

    private static final String TAG = "ExternalKeyManager";
    /**
     * Created by the first getInstance call and returned by every later one. Because the
     * constructor is public, separately built instances have their own listener and key type.
     */
    private static ExternalKeyManager mSignleInstance;

    /**
     * Key type of the latest check call; the background steps turn it into the service's key type
     * string.
     */
    private ExternalKeyTypeDetail mExternalKeyType;
    /**
     * One listener at a time; register replaces whatever was set before.
     */
    private ExternalKeyServiceReturn mCallback = null;
    /**
     * Integer codes returned by VSGService.verifyKeyPin and matched in verifyPinInBackground; any
     * value outside 0 to 5 takes the default branch.
     */
    private final int RESULT_SUCCESS = 0;//验证成功
    private final int RESULT_VERIFY_OPEN_KEY_ERR = 1;//连接不到key
    private final int RESULT_VERIFY_APPLICATION_NOT_EXIST = 2;//认证失败,appName不存在
    private final int RESULT_VERIFY_PIN_ERR = 3;//验证失败
    private final int RESULT_VERIFY_PIN_LOCKED = 4;//验证失败,被锁
    private final int RESULT_VERIFY_PIN_UNKOWN_ERROR = 5;//验证失败,未知错误

    public ExternalKeyManager(){}

    public static ExternalKeyManager getInstance(){
        if(null == mSignleInstance){
            mSignleInstance = new ExternalKeyManager();
        }
        return mSignleInstance;
    }
    /**
     * Chooses the type only by the name's prefix: names starting with SDKeyCert give COMMON_SKF,
     * while null and every other name give SANSEC_CUSTOM. For example, SDKeyCert_RSA_SIGN_1_0
     * gives COMMON_SKF and abc gives SANSEC_CUSTOM.
     */
    public ExternalKeyTypeDetail externalKeyGetTypeByName(String appName){
        ExternalKeyTypeDetail type = ExternalKeyTypeDetail.EXTERNAL_KEY_TYPE_SANSEC_CUSTOM ;
        if(appName == null ) {
            return type;
        }
        if(appName.startsWith("SansecCert")){
            type =  ExternalKeyTypeDetail.EXTERNAL_KEY_TYPE_SANSEC_CUSTOM;
        }else if(appName.startsWith("SDKeyCert")){
            type = ExternalKeyTypeDetail.EXTERNAL_KEY_TYPE_COMMON_SKF;
        }else{
            type = ExternalKeyTypeDetail.EXTERNAL_KEY_TYPE_SANSEC_CUSTOM;
        }
        return type;
    }
    /**
     * 外置key执行结果
     */
    public enum ExternalKeyServiceExcuteResult{
        EXCUTE_RESULT_CACHE_CERTS_SUCCESS, //缓存完成
        EXCUTE_RESULT_CACHE_CERTS_FAILED,//更新缓存失败
        EXCUTE_RESULT_OPENKEY_FAILED, //打开key失败
        EXCUTE_RESULT_OPENKEY_SUCCESS, //OPEN KEY 成功，不需要VERIFY PIN
        EXCUTE_RESULT_VERIFY_PIN_SUCCESS, //VERIFY PIN 成功
        EXCUTE_RESULT_VERIFY_PIN_APPLICATION_NOT_EXIST, //验证失败,appName不存在
        EXCUTE_RESULT_VERIFY_PIN_FAILED, //VERIFY PIN 失败, errpos
        EXCUTE_RESULT_VERIFY_PIN_LOCKED, //验证失败,被锁
        EXCUTE_RESULT_VERIFY_PIN_ERROR, //verify pin 错误
        EXCUTE_RESULT_VERIFY_PIN_OPENSDKEY_ERROR, //open sd key 错误
        EXCUTE_RESULT_VERIFY_PIN_CANCEL, //verify pin 手动取消
        EXCUTE_RESULT_CHECK_FAILED, //看key是否存在失败
        EXCUTE_RESULT_CHECK_SUCCESS
    }

    /**
     * callback
     */
    public interface ExternalKeyServiceReturn {
        /**
         * Reached only through finish, so a result is dropped while no listener is registered.
         */
        void externalKeyServiceReturn(ExternalKeyServiceExcuteResult result);
    }

    /**
     * 注册callback
     * @param callback
     */
    public void register(ExternalKeyServiceReturn callback){
        if(callback != null){
            Log.i(TAG, "register callback:" + callback.getClass().getSimpleName());
        }
        // Passing null is allowed and clears the listener the same way unRegister does, just
        // without the log line.
        this.mCallback = callback;
    }

    /**
     * 不需要callback
     */
    public void unRegister(){
        Log.i(TAG, "unRegister callback!");
        this.mCallback = null;
    }

    /**
     * Only while callback is still the registered one: a screen that follows may have registered already.
     */
    public void unRegister(ExternalKeyServiceReturn callback){
        // Compares references, so a different listener object, even an equal one, leaves the
        // current registration in place.
        if(mCallback == callback){
            unRegister();
        }
    }

    /**
     * 检查外置key是否存在 --init function
     */
    public void checkExterKeyExist(ExternalKeyTypeDetail externalKeyTypeDetail){
        // The lock covers only storing the type and starting the task. The presence check reads
        // mExternalKeyType when its background step runs, so it sees the type stored most recently
        // by then.
        synchronized (this){
            mExternalKeyType = externalKeyTypeDetail;
            doCheckExternalkey();
        }
    }

    // both key types are handled as the SD key type by the service
    private String externalkeyTypeDetailConvert(ExternalKeyTypeDetail externalKeyTypeDetail){
        String t = null;
        switch (externalKeyTypeDetail){
            case EXTERNAL_KEY_TYPE_COMMON_SKF:
                t = "externalkeytype_sdkey";
                break;
            case EXTERNAL_KEY_TYPE_SANSEC_CUSTOM:
            default:
                t = "externalkeytype_sdkey";
                break;
        }
        return t;
    }

    private void doCheckExternalkey() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return VSGService.getInstance().checkExternalKeyExist(externalkeyTypeDetailConvert(mExternalKeyType));
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A true answer from the service, meaning the key was found, is reported as
                // OPENKEY_SUCCESS, and false as OPENKEY_FAILED.
                if(!result) {
                    finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_OPENKEY_FAILED);
                }else {
                    finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_OPENKEY_SUCCESS);
                }
            }
        }.execute();
    }
    public void checkExterKeyPin(ExternalKeyTypeDetail externalKeyTypeDetail,int appNum,String pin){
        synchronized (this){
            mExternalKeyType = externalKeyTypeDetail;
            verifyPinInBackground(appNum,pin);
        }
    }
    private void verifyPinInBackground(final int appNum,final String pin) {
        final ExternalKeyTypeDetail keyType = mExternalKeyType;
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // The key type taken under the manager lock stays fixed during the service call,
                // and checkExterKeyPin callers don't wait for the verification to end.
                return VSGService.getInstance().verifyKeyPin(pin, appNum,externalkeyTypeDetailConvert(keyType));
            }
            @Override
            protected void onPostExecute(Integer result) {
                // For example, the service returning 3 reports VERIFY_PIN_FAILED and 4 reports
                // VERIFY_PIN_LOCKED, while 5 or an unknown code such as 9 reports
                // VERIFY_PIN_ERROR. Code 1 maps to VERIFY_PIN_OPENSDKEY_ERROR, not to
                // OPENKEY_FAILED.
                switch (result) {
                    case RESULT_SUCCESS:
                        finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_SUCCESS);
                        break;
                    case RESULT_VERIFY_APPLICATION_NOT_EXIST:
                        finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_APPLICATION_NOT_EXIST);
                        break;
                    case RESULT_VERIFY_OPEN_KEY_ERR:
                        finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_OPENSDKEY_ERROR);
                        break;
                    case RESULT_VERIFY_PIN_ERR:
                        finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_FAILED);
                        break;
                    case RESULT_VERIFY_PIN_LOCKED:
                        finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_LOCKED);
                        break;
                    case RESULT_VERIFY_PIN_UNKOWN_ERROR:
                    default:
                        finish(mCallback, ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_ERROR);
                        break;
                }
            }
        }.execute();
    }
    /**
     * Every result of this class passes through here, so work that ends after unRegister reports
     * nothing.
     */
    private void finish(ExternalKeyServiceReturn callback,ExternalKeyServiceExcuteResult result){
        if(callback != null){
            Log.i(TAG, "finish and call the callback:" + callback.getClass().getCanonicalName());
            callback.externalKeyServiceReturn(result);
        }
    }

    /**
     * @return boolean
     * @brief check key cert pem is exist or not
     */
    public boolean checkKeyCertExist(ExternalKeyTypeDetail externalKeyTypeDetail,boolean isSm,boolean isForSign,int appNum,int certNum) {
        return isExternalCertsExisted(externalKeyTypeDetail, isSm, isForSign, appNum, certNum);
    }

    /**
     * Builds the expected file name as type prefix, algorithm, SIGN or ENC, appNum and certNum,
     * inside the RSA or SM2 cert directory. For example, COMMON_SKF with RSA, for signing, app 1
     * and cert 0 gives EXTERNAL_RSA_CERT_PATH/SDKeyCert_RSA_SIGN_1_0.
     */
    private boolean isExternalCertsExisted(ExternalKeyTypeDetail externalKeyTypeDetail,boolean isSm,boolean isForSign,int appNum,int certNum){
        String path = null;
        String type = null;
        switch (externalKeyTypeDetail){
            case EXTERNAL_KEY_TYPE_COMMON_SKF:
                type = "SDKeyCert_";
                break;
            case EXTERNAL_KEY_TYPE_SANSEC_CUSTOM:
                type = "SansecCert_";
                break;
            default:
                return false;
        }

        // For SM2 the sign file and the enc file must both exist, and isForSign plays no part. For
        // example, app 2 and cert 1 need both ..._SM2_SIGN_2_1 and ..._SM2_ENC_2_1.
        if(isSm){// SM2 sign
            path = CredentialHelper.EXTERNAL_SM2_CERT_PATH + File.separator+type+"SM2_SIGN_"+appNum+"_"+certNum;
            if(!new File(path).exists()) {
                return false;
            }
            // SM2 enc
            path = CredentialHelper.EXTERNAL_SM2_CERT_PATH + File.separator+type+"SM2_ENC_"+appNum+"_"+certNum;
        }else{// RSA sign or enc
            // For RSA only the file for the requested use is checked.
            path = isForSign?CredentialHelper.EXTERNAL_RSA_CERT_PATH + File.separator +type+  "RSA_SIGN_"+appNum+"_"+certNum:
                             CredentialHelper.EXTERNAL_RSA_CERT_PATH + File.separator +type +"RSA_ENC_"+appNum+"_"+certNum;
        }
        File file = new File(path);
        if(!file.exists()) {
            return false;
        }else {
            return true;
        }
    }

    public void cacheCerts(){
        // Captures the listener registered at call time, so a listener registered later is not
        // told when this pass ends.
        cacheCertsInBackground(mCallback);
    }

    /**
     * Runs on the caching worker after the service has written the files. It first deletes all
     * external cert rows, then adds one row per regular file, named after the file and holding the
     * certificate text the service reads back. The row type comes from the file name containing
     * SIGN, tested first, or ENC.
     */
    private void insertDatabase(){
        VsgDataSource dataSource = new VsgDataSource(TrustAccessApp.getContext());
        dataSource.open();

        dataSource.deleteExternalCerts();

        // These 1024-byte buffers are shared by every file, and only the first pbCertLen[0] bytes
        // of pbCert become the stored text.
        byte[] pbCert = new byte[1024];
        long[] pbCertLen = new long[1];
        byte[] pbAlg= new byte[1024];
        long[] pbAlgLen = new long[1];
        long[] pbExpire = new long[1];
        long[] pbStatus = new long[1];
        // listFiles returns null when the directory is missing or unreadable, which is why each
        // loop is guarded.
        File[] files = new File(CredentialHelper.EXTERNAL_RSA_CERT_PATH).listFiles();
        if(files != null) {
            for (File f : files) {
                if (!f.isFile()) continue;
                // get the external certs
                VSGService.getInstance().getCertInfoByCertPath(f.getAbsolutePath(),pbCert,pbCertLen,pbAlg,pbAlgLen,pbExpire,pbStatus);
                // An RSA file whose name has neither SIGN nor ENC is skipped without a row or a
                // log line, whereas the SM2 loop below logs such a file.
                if (f.getName().contains("SIGN")) {
                    dataSource.addItemToCertTable(f.getName(), new String(pbCert, 0, (int) pbCertLen[0]), CertInfo.CertType.EXTERNAL_RSA_SIGN, "");
                } else if (f.getName().contains("ENC")) {
                    dataSource.addItemToCertTable(f.getName(), new String(pbCert, 0, (int) pbCertLen[0]), CertInfo.CertType.EXTERNAL_RSA_ENC, "");
                }
            }
        }

        final File[] sm2Files = new File(CredentialHelper.EXTERNAL_SM2_CERT_PATH).listFiles();
        if(sm2Files != null) {
            for (File f : sm2Files) {
                if (!f.isFile()) continue;

                // get certificates
                VSGService.getInstance().getCertInfoByCertPath(f.getAbsolutePath(),pbCert,pbCertLen,pbAlg,pbAlgLen,pbExpire,pbStatus);
                if (f.getName().contains("SIGN")) {
                    dataSource.addItemToCertTable(f.getName(), new String(pbCert, 0, (int) pbCertLen[0]), CertInfo.CertType.EXTERNAL_SM2_SIGN, "");
                } else if (f.getName().contains("ENC")) {
                    dataSource.addItemToCertTable(f.getName(), new String(pbCert, 0, (int) pbCertLen[0]), CertInfo.CertType.EXTERNAL_SM2_ENC, "");
                } else {
                    Log.e("TrustAccess", "cert type is error!");
                }
            }
        }
        dataSource.close();
    }

    /**
     * Creates a new single-thread pool on every call, shut down once its task has run. Two calls
     * close together can delete and rewrite the cache at the same time.
     */
    private void cacheCertsInBackground(final ExternalKeyServiceReturn callback) {
        ExecutorService threadPool = Executors.newFixedThreadPool(1);
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The steps run in this order: the old tree is wiped, both subdirectories are
                // recreated before the service writes into them, and only then is the database
                // rebuilt from what was written.
                deleteOldCerts(new File(CredentialHelper.EXTERNAL_CERT_PATH));
                File file = new File(CredentialHelper.EXTERNAL_RSA_CERT_PATH);
                if (!file.exists()) file.mkdirs();

                file = new File(CredentialHelper.EXTERNAL_SM2_CERT_PATH);
                if (!file.exists()) file.mkdirs();

                VSGService.getInstance().cacheAllExternalCerts();
                insertDatabase();
                // Success is always reported, because no failure path here sends
                // CACHE_CERTS_FAILED. The callback runs on the UI thread, as onPostExecute's do.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finish(callback,ExternalKeyServiceExcuteResult.EXCUTE_RESULT_CACHE_CERTS_SUCCESS);
                    }
                });
            }
        });
        // shutdown does not wait; it lets the submitted task run to its end, after which the
        // pool's thread can exit.
        threadPool.shutdown();
    }

    /**
     * Empties certStore recursively. Files are deleted, and each subdirectory is emptied before
     * its own delete, because File.delete removes only empty directories. The root itself is kept,
     * and a missing root is created instead.
     */
    private void deleteOldCerts(File certStore) {
        if (certStore == null) return;
        if (!certStore.exists())
            certStore.mkdirs();
        else {
            File[] pems = certStore.listFiles();
            if(pems != null) {
                for (File pem : pems) {
                    if (pem.isDirectory()) {
                        deleteOldCerts(pem);
                        try {
                            pem.delete();
                        } catch (Exception e) {
                            Log.e(TAG, "delete file failed:" + pem.getAbsolutePath());
                        }

                    } else {
                        try {
                            pem.delete();
                        } catch (Exception e) {
                            Log.e(TAG, "delete file failed:" + pem.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing instance, so a client holding the binder reaches the same listener
         * and key type state.
         */
        public ExternalKeyManager getService() {
            return ExternalKeyManager.this;
        }
    }
}
