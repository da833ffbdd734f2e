/*
 * Mutable holder for one certificate's file name, subject, issuer, expiration text, type and
 * password, filled partly by the constructor and partly by setters.
 */
package com.torbezo.trustaccess.tools;

public class CertInfo {
    private String mFileName;
    private String mSubject;
    /**
     * Issuer and expiration date are not set by the constructor and stay null until their setters
     * run.
     */
    private String mIssue;
    private String mExpirationDate;
    private CertType mCertType;
    /**
     * Held as a plain String and handed back as is by getPassword.
     */
    private String mPassword;

    /**
     * Splits local RSA and SM2 certificates from external ones, the external kinds further split
     * into encryption and signing.
     */
    public enum CertType{
        LOCAL_RSA,
        LOCAL_SM2,
        EXTERNAL_RSA_ENC,
        EXTERNAL_RSA_SIGN,
        EXTERNAL_SM2_ENC,
        EXTERNAL_SM2_SIGN
    }

    public CertInfo(String name,String subject,CertType type,String password){
        mFileName = name;
        mSubject = subject;
        mCertType = type;
        mPassword = password;
    }

    public String getFileName(){
        return mFileName;
    }
    public void setFileName(String name){
        mFileName = name;
    }
    public String getSubject(){
        return mSubject;
    }
    public void setSubject(String sub){
        mSubject = sub;
    }
    public String getIssue(){
        return mIssue;
    }
    public void setIssue(String issue){
        mIssue = issue;

    }
    public String getExpirationDate(){
        return mExpirationDate;
    }
    public void setExpirationDate(String date){
        mExpirationDate = date;
    }
    public CertType getCertType(){
        return mCertType;

    }
    public void setCertType(CertType type){
        mCertType = type;
    }
    public String getPassword(){
        return mPassword;
    }
    public void setPassword(String pwd){
        mPassword = pwd;
    }

}
