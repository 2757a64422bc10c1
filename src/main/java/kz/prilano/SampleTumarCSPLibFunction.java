package kz.prilano;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;

import kz.prilano.core.Info;
import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.ErrorResolver;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.exception.CSPException;

public class SampleTumarCSPLibFunction
{
    public static void main(String[] args)
    {
        TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);
        String profile = "";
        byte[] req = generateCMPIRRequest(profile, "qwerty01", "qwerty01");
        byte[] resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyCMPSetIRResponce(profile, "qwerty01", resp));
        req = generateCMPCRRequest(profile);
        resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyCMPSetCRResponce(profile, resp));
        req = generateOCSPRequest(profile, 0);
        resp = sendRequest("http://127.0.0.1:62265", req);
        System.out.println(verifyOCSPResponce(profile, resp));
        req = generateRevokeRequest(profile, 3);
        resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyRevokeResponce(profile, resp));
        req = generateDepoOutRequest(profile, "qwerty01", "qwerty01");
        resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyDepoOutResponce(profile, "qwerty01", resp));
        req = generateDepoInRequest(profile, "qwerty01", "5BJZWEHBG0APFE5V", "qwerty01");
        resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyDepoInResponce(profile, "qwerty01", "YR4V13FUJYY4ZP5R", resp));
    }
    
    public static void initTumarCSP(){
        TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);
    }
    
    public static String createProfile(String path, String fName, String pass){
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", -268435456, LibraryWrapper.PV_TABLE);
        String profile = TumarCspFunctions.cpCreateUrl(fName, "file", fName, pass, path, "p12", 41029, 43578, hProvLocal);
        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        return profile;
    }
    
    public static byte[] generateCMPIRRequest(String profile, String userID, String secret) {
        byte[] ret = null;
        Number hProv = 0;
        Number hKey = 0;
        Number hKey2 = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 8, 0);
            hKey = TumarCspFunctions.cpGenKey(hProv, 43578, 1);
            hKey2 = TumarCspFunctions.cpGenKey(hProv, 41029, 1);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 1);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 79, UtilCM.intToByte(hKey2.intValue(), 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 84, UtilCM.intToByte(32772, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 85, UtilCM.intToByte(32773, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 86, userID.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 87, DataConverter.stringToByteArray(secret), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, 57, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            hKey2 = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception  ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hKey2.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static boolean verifyCMPSetIRResponce(String profile, String secret, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 80, 0), 0, 0);
            String responseType = Info.codeToResponseType(type);
            if (type == 23){
                byte[] status = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 77, 0);
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                String errorCmpStatus = Info.codeToFail(statusInt);
                int failInt = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 75, 0), 0, 1);
                String errorCmpFail = null;
                if (failInt != 255) errorCmpFail = Info.codeToFail(failInt);
                throw new CSPException(new ErrorResolver(hProv), 
                        "Проверка ответа на запрос для опроса транзакции завершилась неудачно."
                                + "\nCMP response type: " + responseType 
                                + ".\nError CMP status: " + errorCmpStatus
                                + ".\nError CMP fail: " + errorCmpFail);
            }
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 81, 0);
            String transactionId = new String(transId);
            switch (type) {
                case 1: {
                    byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 77, 0);
                    int status = UtilCM.byteToInt(statusBytes, 0, 1);
                    if (status == 3) {
                        Date time;
                        try{
                            byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 78, 0);
                            DateUtils dateUtils = DateUtils.getInstance();
                            time = dateUtils.stringToDate(new String(timeBytes));
                        }catch (Exception  e){time = null;}
                        System.out.println("запрос " + transactionId + " ожидает обработки [" + time + "]");
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    } else if (status == 2) {
                        throw new CSPException(new ErrorResolver(hProv), "Запрос был отклонен");
                    } else {
                        hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 1);
                        TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 87, DataConverter.stringToByteArray(secret), 0);
                        TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hExpKey, "", 134217728);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);
                        TumarCspFunctions.cpSetKeyParam(hProv, hKey, 26, resp, 0);
                        TumarCspFunctions.cpSetKeyParam(hProv, hKey, 68, resp, 0);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
                        hExpKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    }
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception  ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static byte[] generateCMPCRRequest(String profile) {
        byte[] ret = null;
        Number hProv = 0;
        Number hKey = 0;
        Number hKeyNew = 0;
        Number hExpKey = 0;
        Number hKey2 = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);
            hKeyNew = TumarCspFunctions.cpGenKey(hProv, 43578, 1);
            hKey2 = TumarCspFunctions.cpGenKey(hProv, 41029, 1);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 1);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 88, UtilCM.intToByte(hKey.intValue(), 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 79, UtilCM.intToByte(hKey2.intValue(), 0), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKeyNew, hExpKey, 57, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKeyNew);
            hKeyNew = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            hKey2 = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hKeyNew.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKeyNew);
            if (hKey2.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static boolean verifyCMPSetCRResponce(String profile, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 80, 0), 0, 0);
            String responseType = Info.codeToResponseType(type);
            if (type == 23){
                byte[] status = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 77, 0);
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                String errorCmpStatus = Info.codeToFail(statusInt);
                byte[] fail = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 75, 0);
                int failInt = UtilCM.byteToInt(fail, 0, 1);
                String errorCmpFail = null;
                if (failInt != 255) errorCmpFail = Info.codeToFail(failInt);
                throw new CSPException(new ErrorResolver(hProv), 
                        "Проверка ответа на запрос для опроса транзакции завершилась неудачно."
                                + "\nCMP response type: " + responseType 
                                + ".\nError CMP status: " + errorCmpStatus
                                + ".\nError CMP fail: " + errorCmpFail);
            }
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 81, 0);
            String transactionId = new String(transId);
            switch (type) {
                case 3: {
                    byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 77, 0);
                    int status = UtilCM.byteToInt(statusBytes, 0, 1);
                    if (status == 3) {
                        Date time;
                        try{
                            byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 78, 0);
                            DateUtils dateUtils = DateUtils.getInstance();
                            time = dateUtils.stringToDate(new String(timeBytes));
                        }catch (Exception  e){time = null;}
                        System.out.println("запрос " + transactionId + " ожидает обработки [" + time + "]");
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    } else if (status == 2) {
                        throw new CSPException(new ErrorResolver(hProv), "Запрос был отклонен");
                    } else {
                        byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 26, 0);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0); 
                        TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hKey, "", 134217728);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);
                        TumarCspFunctions.cpSetKeyParam(hProv, hKey, 26, resp, 0);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    }
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }

    public byte[] createPoolingRequest(String profile, String transactionId, String uid, String userPassword) {

        Number handleProv = 0;
        Number handleKey1 = 0;
        Number handleKey2 = 0;
        try{
            handleProv = TumarCspFunctions.cpAcquireContext(profile, 0, LibraryWrapper.PV_TABLE);
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, 2);
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 81, transactionId.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 80, UtilCM.intToByte(25, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            if (uid != null && uid.trim().length() > 0 
                    && userPassword != null && userPassword.trim().length() > 0) {//вход по идентификатору и паролю
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 84, UtilCM.intToByte(32772, LibraryWrapper.SUN_CPU_ENDIAN), 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 85, UtilCM.intToByte(32811, LibraryWrapper.SUN_CPU_ENDIAN), 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 86, uid.getBytes(), 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 87, DataConverter.stringToByteArray(userPassword), 0);
                return TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, 57, 0);
            } else {//подпись ключом пользователя
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, 88, UtilCM.intToByte(handleKey1.intValue(), LibraryWrapper.SUN_CPU_ENDIAN), 0);
                return TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, 57, 1048576);
            }
        } catch (Exception e) {
            throw new RuntimeException("Запрос получения статуса транзакции не был создан");
        } finally {
            //Освобождение ключей
            if (handleKey1.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }
            if (handleKey2.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey2);
            }
            //Освобождение хранилища ключей
            if (handleProv.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
            }
        }
    }

    public void verifyPoolingResponse(String profile, byte[] response, String userPassword) {

        Number handleProv = 0;
        Number handleKey1 = 0;
        Number handleKey2 = 0;
        try{
            handleProv = TumarCspFunctions.cpAcquireContext(profile, 0, LibraryWrapper.PV_TABLE);
            handleKey1 = TumarCspFunctions.cpImportKey(handleProv, response, response.length, 0, 0);
            byte[] type = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                    80, 0);
            int responseTypeCode = UtilCM.byteToInt(type, 0, 0); 
            String responseType = Info.codeToResponseType(responseTypeCode);
            if (responseTypeCode == 23) {//получены данные об ошибке
                byte[] status = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                        77, 0);
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                String errorCmpStatus = Info.codeToFail(statusInt);
                byte[] fail = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                        75, 0);
                int failInt = UtilCM.byteToInt(fail, 0, 1); 
                String errorCmpFail = null;
                if (failInt != 255) { //значение по умолчанию
                    errorCmpFail = Info.codeToFail(failInt);
                }
                throw new CSPException(new ErrorResolver(handleProv), 
                        "Проверка ответа на запрос для опроса транзакции завершилась неудачно."
                                + "\nCMP response type: " + responseType 
                                + ".\nError CMP status: " + errorCmpStatus
                                + ".\nError CMP fail: " + errorCmpFail);
            }            
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                    81, 0);
            String transactionId = new String(transId);
            switch (responseTypeCode) {
                case 1:
                case 3: {
                    byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                            77, 0);
                    int status = UtilCM.byteToInt(statusBytes, 0, 1);
                    if (status == 3) { //транзакция ожидает выполнения
                        Date time;
                        try {
                            byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                                    78, 0);
                            DateUtils dateUtils = DateUtils.getInstance();
                            time = dateUtils.stringToDate(new String(timeBytes));
                        } catch (Exception e) {
                            time = null; //не установлен
                        }
                        System.out.println("time: " + time);
                    } else if (status == 2) { //транзакция отклонена
                        throw new CSPException(new ErrorResolver(handleProv), "Запрос был отклонен");
                    } else { // транзакция успешно выполнена
                        if (responseTypeCode == 1) {
                            //проверка подписи ответа по паролю
                            TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                            handleKey1 = 0;
                            handleKey1 = TumarCspFunctions.cpGenKey(handleProv, 41050, 1);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 87,
                                    DataConverter.stringToByteArray(userPassword), 0);
                            TumarCspFunctions.cpVerifySignature(handleProv, 0,
                                    response, response.length, handleKey1, "", 134217728);
                            TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                            handleKey1 = 0;
                            //сохранение ответа в ключ пользователя
                            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, 2);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 26, response, 0);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 68, response, 0);
                        } else if (responseTypeCode == 3) {
                            TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                            handleKey1 = 0;
                            //сохранение ответа в ключ пользователя
                            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, 2);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 26, response, 0);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, 68, response, 0);
                        }
                    }
                    System.out.println("Status: " + Info.codeToFail(status));
                    break;
                }
                case 26: { // отправлен запрос для администратора
                    Integer checkAfter;
                    try {
                        checkAfter = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                                76, 0), 0, 1);
                    } catch (Exception e) {
                        checkAfter = null;
                    }
                    System.out.println("Транзакция ожидает обработку администратором. Попробуйте через "
                            + checkAfter + " секунд");
                    break;
                }
                case 22:
                    break;
                default:
                    throw new RuntimeException("Unknown polling response type: " + responseTypeCode);
            }
            System.out.println("Transaction id: " + transactionId);
         } finally {
            //Освобождение ключей
            if (handleKey1.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }
            if (handleKey2.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey2);
            }
            //Освобождение хранилища ключей
            if (handleProv.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
            }
        }
    }
    
    public static byte[] generateOCSPRequest(String profile, int keyType) {
        byte[] ret = null;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hExpKey = TumarCspFunctions.cpGetUserKey(hProv, keyType);
            byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hExpKey, 26, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, 65, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static boolean verifyOCSPResponce(String profile, byte[] resp) {
        Number hProv = 0;
        Number hKey = 0;
        boolean ret;
        try
        {
            if (resp.length == 5)
            {
                ret = false;
            } else {
                hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
                hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
                if (UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 123, 0), 0, 0) == 1)
                {
                    int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 125, 0), 0, 0);
                    System.out.println("Причина отзыва сертификата - " + type);
                }
                byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 26, 0);
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
                hKey = 0;
                hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0);
                TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hKey, "", 268435456);        
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
                hKey = 0;        
                TumarCspFunctions.cpReleaseContext(hProv, 0);
                ret = true;
            }            
        }
        catch (Exception ex)
        {
            ret = false;
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static byte[] generateRevokeRequest(String profile, int revReason) {
        byte[] ret = null;
        Number hProv = 0;
        Number hKey = 0;
        Number hKey2 = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);
            hKey2 = TumarCspFunctions.cpGetUserKey(hProv, 1);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 1);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 80, UtilCM.intToByte(11, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 95, UtilCM.intToByte(revReason, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 88, UtilCM.intToByte(hKey.intValue(), 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 79, UtilCM.intToByte(hKey2.intValue(), 0), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, 57, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            hKey2 = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hKey2.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static boolean verifyRevokeResponce(String profile, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 80, 0), 0, 0);
            if (type == 23) { throw new CSPException(new ErrorResolver(hProv), "Ошибка обработки ответа"); }
            switch (type) {
                case 12: {
                    byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 26, 0);
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0);
                    TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hKey, "", 134217728);        
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;        
                    TumarCspFunctions.cpReleaseContext(hProv, 0);
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static byte[] generateDepoOutRequest(String profile, String userID, String secret) {
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        byte[] ret;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 1);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 90, ("1.3.6.1.5.5.7.4.50.1").getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 84, UtilCM.intToByte(32772, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 85, UtilCM.intToByte(32773, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 86, userID.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 87, DataConverter.stringToByteArray(secret), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, 57, 0);
            //check
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(hProv, hExpKey, 81, 0);
            byte[] otp = TumarCspFunctions.cpGetKeyParamData(hProv, hExpKey, 99, 0);
            System.out.println(new String(transId));
            System.out.println(new String(otp));
            //release
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        } catch (Exception ex) {
            ret = null;
            if (hKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
            }
            if (hExpKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static boolean verifyDepoOutResponce(String profile, String secret, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 80, 0), 0, 0);
            if (type == 23) { throw new CSPException(new ErrorResolver(hProv), "Ошибка обработки ответа"); }
            switch (type)
            {
                case 22: {
                    byte[] time = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 78, 0);
                    System.out.println(new String(time));
                    hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 0);
                    TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 87, DataConverter.stringToByteArray(secret), 0);
                    TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hExpKey, "", 134217728);
                    TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
                    hExpKey = 0;
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    TumarCspFunctions.cpReleaseContext(hProv, 0);
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static byte[] generateDepoInRequest(String profile, String secret, String transID, String userID) {
        Number hProv = 0;
        Number hExpKey = 0;
        byte[] ret;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, -268435456, 0);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 1);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 90, ("1.3.6.1.5.5.7.4.50.2").getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 81, DataConverter.stringToByteArray(transID), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 84, UtilCM.intToByte(32772, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 85, UtilCM.intToByte(32773, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 86, userID.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 87, DataConverter.stringToByteArray(secret), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hExpKey, hExpKey, 57, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        } catch (Exception ex) {
            ret = null;
            if (hExpKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static boolean verifyDepoInResponce(String profile, String secret, String otp, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 8, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 80, 0), 0, 0);
            if (type == 23) { throw new CSPException(new ErrorResolver(hProv), "Ошибка обработки ответа"); }
            switch (type)
            {
                case 22: {
                    TumarCspFunctions.cpSetKeyParam(hProv, hKey, 90, DataConverter.stringToByteArray("1.3.6.1.5.5.7.4.50.2"), 0);
                    hExpKey = TumarCspFunctions.cpGenKey(hProv, 41050, 0);
                    TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, 87, DataConverter.stringToByteArray(secret), 0);
                    TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hExpKey, "", 134217728);
                    TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 91, 0);
                    TumarCspFunctions.cpSetKeyParam(hProv, hKey, 87, DataConverter.stringToByteArray(secret), 0);
                    TumarCspFunctions.cpSetKeyParam(hProv, hKey, 99, DataConverter.stringToByteArray(otp), 0);
                    byte[] pkcs8 = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 92, 0);
                    TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
                    hExpKey = 0;
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    hKey = TumarCspFunctions.cpImportKey(hProv, pkcs8, pkcs8.length, 0, 1);
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    TumarCspFunctions.cpReleaseContext(hProv, 0);
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static byte[] sendRequest(String urlService, byte[] req) {
        byte[] resp = null;
        try
        {
            URLConnection conn = new URL(urlService).openConnection();
            conn.setRequestProperty("content-type", "application/pkixcmp");
            conn.setDoOutput(true);
            DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
            printout.write(req);
            printout.flush();
            printout.close();        
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int c;
            while ((c = dataInputStream.read()) != -1) {
                byteBuffer.write(c);
            }
            dataInputStream.close();
            resp = byteBuffer.toByteArray();
            return resp;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return resp;
    }
    
    public static byte[] signText(String profile, byte[] text, boolean isPKCS7) {
        byte[] ret = null;
        Number hProv = 0;
        Number hHash = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, text, text.length, 0);
            if (isPKCS7)
            {
                ret = TumarCspFunctions.cpSignHashData(hProv, hHash, 2, null, 524288);
            } else {
                ret = TumarCspFunctions.cpSignHashData(hProv, hHash, 2, null, 0);
            }
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
        }
        catch (Exception ex)
        {
            if (hHash.intValue() != 0) TumarCspFunctions.cpDestroyHash(hProv, hHash);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    public static boolean verifySign(byte[] text, byte[] sign, byte[] signCert, boolean isPKCS7) {
        boolean ret = false;
        Number hProv = 0;
        Number hHash = 0;
        Number hKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext("", -268435456, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, signCert, signCert.length, 0, 0);
            if (isPKCS7) { TumarCspFunctions.cpSetHashParam(hProv, hHash, 20, sign, 0); }
            TumarCspFunctions.cpHashData(hProv, hHash, text, text.length, 0);
            TumarCspFunctions.cpVerifyObjectSignature(hProv, hHash, sign, sign.length, hKey, null, 0);
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
            ret = true;
        }
        catch (Exception ex)
        {
            if (hHash.intValue() != 0) TumarCspFunctions.cpDestroyHash(hProv, hHash);
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    private byte[] generateTimeStamp(String profile, byte[] data) {
        Number hProv = 0;
        Number hHash = 0;
        Number hHashTSA = 0;
        byte[] ret;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            TumarCspFunctions.cpSetHashParam(hProv, hHash, 40, DataConverter.stringToByteArray("1.2.3"), 0);
            TumarCspFunctions.cpHashData(hProv, hHash, data, data.length, 0);
            ret = TumarCspFunctions.cpGetHashParamData(hProv, hHash, 42, 0);
            TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            hHashTSA = 0;
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
        } catch (Exception ex) {
            ret = null;
            if (hHashTSA.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            }
            if (hHash.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHash);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    private boolean verifyTimeStamp(byte[] data, byte[] tspBlob) {
        boolean ret = false;
        Number hProv = 0;
        Number hHash = 0;
        Number hHashTSA = 0;
        try {
            hProv = TumarCspFunctions.cpAcquireContext("", -268435456, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, data, data.length, 0);
            hHashTSA = TumarCspFunctions.cpCreateHash(hProv, 32797, 0, 0);
            TumarCspFunctions.cpSetHashParam(hProv, hHash, 45, tspBlob, 0);
            int code = UtilCM.byteToInt(TumarCspFunctions.cpGetHashParamData(hProv, hHash, 46, 0), 0, 0);
            if (code == 0) {
                ret = true;
            }
            byte[] dw = TumarCspFunctions.cpGetHashParamData(hProv, hHash, 49, 0);
            System.out.println("time: " + new String(dw));
            TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            hHashTSA = 0;
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
        } catch (Exception ex) {
            if (hHashTSA.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            }
            if (hHash.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHash);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    private KeyParams listProfile(String profile) {
        KeyParams ret = null;
        Number hProv = 0;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            ret = new KeyParams(hProv);
        } catch (ParseException ex) {
            if (hProv.intValue() != 0) { TumarCspFunctions.cpReleaseContext(hProv, 0); }
            ex.printStackTrace();
        }
        return ret;
    }
}
