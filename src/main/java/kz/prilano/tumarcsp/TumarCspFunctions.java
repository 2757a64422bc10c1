package kz.prilano.tumarcsp;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.exception.CSPException;

/** 
 * Функции библиотеки TumarCSP.
 * При ошибке выбрасывается CSPException.
 */

public class TumarCspFunctions extends LibraryWrapper{

    /**
     * Получить разрядность библиотеки TumarCSP
     * 
     * @return int Разрядность библиотеки
     */
    public static int getLibraryBit() {
        // This returns the libraryBit field inherited from LibraryWrapper. The other methods here
        // accept only 32 or 64 from it.
        return libraryBit;
    }

    
    /**
     * Команда на создание, изменение или удаление хранилища закрытых ключей и создание сессии с ними.
     * Устаревшая функция. Реализована для совместимости, последний параметр не используется.
     *
     * @param szContainer
     * @param dwFlugs
     * @param pbv
     * @param tigerInfo не используется
     * @return хэндл провайдера
     * @throws RuntimeException
     * @throws CSPException
     */
    @Deprecated 
    public static Number cpAcquireContext(String szContainer, int dwFlugs, int pbv, byte[] tigerInfo) {
        // The int pbv is boxed to Number so that the call resolves to the three-argument overload.
        // tigerInfo is dropped here.
        return cpAcquireContext(szContainer, dwFlugs, (Number) pbv);
    }
    
    
    /**
     * Команда на создание, изменение или удаление хранилища закрытых ключей и создание сессии с ними.
     * 
     * @param szContainer
     * @param dwFlugs
     * @param pbv
     * @return хэндл провайдера
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpAcquireContext(String szContainer, int dwFlugs, Number pbv) {
        
        // The handle is kept as Number so that one return type can carry either an int (32-bit) or
        // a long (64-bit) value from the native layer.
        Number phProv = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
                
            // In 32-bit mode the Number is narrowed with intValue(). A long handle above the int
            // range would be truncated, so callers must pass handles obtained in the same mode.
            phProv  = LibraryWrapper.cpAcquireContext(szContainer, dwFlugs, pbv.intValue());
            
            // A zero handle is an error unless dwFlags is exactly CRYPT_DELETEKEYSET. With that
            // flag, a zero handle is returned to the caller without an exception. Combining it with
            // other bits disables this exception.
            if (phProv.intValue() == 0 && dwFlugs != CRYPT_DELETEKEYSET) {
                throw new CSPException(new ErrorResolver(phProv), "Error load profile ");
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
            phProv  = LibraryWrapper.cpAcquireContext(szContainer, dwFlugs, pbv.longValue());
            
            // The 64-bit branch uses the same rule as the 32-bit one: with dwFlags exactly
            // CRYPT_DELETEKEYSET, a zero handle is not an error.
            if (phProv.longValue() == 0 && dwFlugs != CRYPT_DELETEKEYSET) {
                throw new CSPException(new ErrorResolver(phProv), "Error load profile ");
            }            
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        return phProv;
    }
    
    
    /**
     * Освобождение контекста CSP.
     *   
     * @param hProv контекст CSP, полученный при вызове cpAcquireContext, 
     * который необходимо освободить.
     * @param dwFlagst флаги
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpReleaseContext(Number hProv, int dwFlagst) {
        
        // Every public method follows the same pattern: it branches on getLibraryBit(), passes
        // handles as int for 32 and as long for 64, and throws RuntimeException for any other
        // value.
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            // A zero handle is rejected before the native call, so the library never receives an
            // unloaded provider.
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }      
            
            ok = LibraryWrapper.cpReleaseContext(hProv.intValue(), dwFlagst);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }

            ok = LibraryWrapper.cpReleaseContext(hProv.longValue(), dwFlagst);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // A zero result from the library means failure. Non-zero results are returned unchanged.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error release csp context ");
        }
        
        return ok;
    }
    
    
    /**
     * Установка параметра провайдера.
     * 
     * @param hProv хэндл провайдера
     * @param dwParam параметр провайдера
     * @param pbData данные параметра
     * @param dwFlags флаги
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpSetProvParam(Number hProv, int dwParam, byte[] pbData, int dwFlags) {
        
        int ok = 0;
        
        // The parameter data goes through DataConverter before the native call. The converted
        // array is passed to the library, not pbData itself.
        byte[] data = DataConverter.byteArrayToByteArray(pbData);
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            // This method has no zero-handle check on hProv, so a zero provider handle reaches the
            // library, and failure shows up only as a CSPException.
            ok = LibraryWrapper.cpSetProvParam(hProv.intValue(), dwParam, data, dwFlags);
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            ok = LibraryWrapper.cpSetProvParam(hProv.longValue(), dwParam, data, dwFlags);
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // The library returns 0 on failure. The error is resolved against hProv, and dwParam is
        // added to the message.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error set provider param " + "(" + dwParam + ") ");
        }
        
        return ok;
    }
    
    
    /**
     * Получение размера данных указанного параметра провайдера.
     * 
     * @param hProv хэндл провайдера
     * @param dwParam параметр провайдера
     * @param dwFlags флаги
     * @return размер данных параметра
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpGetProvParamSize(Number hProv, int dwParam, int dwFlags) {
        
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            ok = LibraryWrapper.cpGetProvParamSize(hProv.intValue(), dwParam, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            ok = LibraryWrapper.cpGetProvParamSize(hProv.longValue(), dwParam, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // A size of 0 is treated as failure, so a parameter whose data is truly empty cannot be
        // reported as a size of 0.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error get provider param size " + "(" + dwParam + ") ");
        }
        
        return ok;
    }
    
    
    /**
     * Установка параметра ключа.
     * 
     * @param hProv хэндл провайдера
     * @param hKey хэндл ключа
     * @param dwParam параметр ключа. 
     * @param pbData данные параметра.
     * @param dwFlags флаги
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpSetKeyParam(Number hProv, Number hKey, int dwParam, byte[] pbData, int dwFlags) {
        
        int ok = 0;
        
        // The converted copy of pbData is what reaches the library.
        byte[] data = DataConverter.byteArrayToByteArray(pbData);
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // Both the provider handle and the key handle must be non-zero before the call.
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            ok = LibraryWrapper.cpSetKeyParam(hProv.intValue(), hKey.intValue(), dwParam, data, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            ok = LibraryWrapper.cpSetKeyParam(hProv.longValue(), hKey.longValue(), dwParam, data, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error set key param " + "(" + dwParam + ") ");
        }
        
        return ok;
    }
    
    
    /**
     * Получение размера данных указанного параметра ключа.
     * 
     * @param hProv хэндл провайдера
     * @param hKey хэндл ключа
     * @param dwParam параметр ключа. 
     * @param dwFlags флаги
     * @return размер данных параметра
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpGetKeyParamSize(Number hProv, Number hKey, int dwParam, int dwFlags) {
        
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            ok = LibraryWrapper.cpGetKeyParamSize(hProv.intValue(), hKey.intValue(), dwParam, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            ok = LibraryWrapper.cpGetKeyParamSize(hProv.longValue(), hKey.longValue(), dwParam, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // As with the provider parameter size, 0 is always an error, never an empty size.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error get key param size " + "(" + dwParam + ") ");
        }
        
        return ok;
    }
    
    
    /**
     * Получение данных указанного параметра ключа.
     * 
     * @param hProv хэндл провайдера
     * @param hKey хэндл ключа
     * @param dwParam параметр ключа. 
     * @param dwFlags флаги
     * @return данные параметра ключа или null при некритичной ошибке 80090011 для параметров KP_CERTIFICATE и KP_CERTIFICATE_CA
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpGetKeyParamData(Number hProv, Number hKey, int dwParam, int dwFlags) {
        
        // Null from the library is the failure signal. It is either rethrown or, in one case,
        // returned to the caller.
        byte[] out = null;
            

        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            out = LibraryWrapper.cpGetKeyParamData(hProv.intValue(), hKey.intValue(), dwParam, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            out = LibraryWrapper.cpGetKeyParamData(hProv.longValue(), hKey.longValue(), dwParam, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }

        if (out == null) {
            
            // The exception is built before deciding whether to throw, because its ErrorResolver
            // supplies the error string that decides whether the failure is tolerated.
            CSPException exp = new CSPException(new ErrorResolver(hProv), "Error get key param data " + "(" + dwParam + ") ");
            
            // Only this pair of conditions is tolerated: error string "80090011" together with
            // KP_CERTIFICATE or KP_CERTIFICATE_CA. In that case the method returns null instead of
            // throwing. Every other null result, including the same error for other parameters, is
            // rethrown.
            if (exp.errorRes.errorStr.equals("80090011") && (dwParam == KP_CERTIFICATE || dwParam == KP_CERTIFICATE_CA)) {
                //Ошибка не критичная уходим из этого if'a и возвращаем null
            } else {
                throw exp;
            }
        } else {
            // Only KP_ALGID is converted to SUN_CPU_ENDIAN byte order. Data for all other
            // parameters is returned exactly as the library produced it.
            if (dwParam == KP_ALGID) {
                out = UtilCM.copyByte(out, 0, out.length, SUN_CPU_ENDIAN);
            }
        }
        
        return out;
    }
    
    
    /**
     * Уничтожение ключа, заданного указанным дескриптором.
     * 
     * @param hProv хэндл провайдера
     * @param hKey дескриптор ключа, который необходимо уничтожить.
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpDestroyKey(Number hProv, Number hKey) {
        
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }

            // A zero result from the library means the key was not destroyed.
            ok = LibraryWrapper.cpDestroyKey(hProv.intValue(), hKey.intValue());
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }

            ok = LibraryWrapper.cpDestroyKey(hProv.longValue(), hKey.longValue());
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error destroy key ");
        }
        
        return ok;
    }
    
    
    /**
     * Получение размера данных ключа, экспортируемого из CSP. 
     * 
     * @param hProv хэндл провайдера
     * @param hKey дескриптор ключа для экспорта.
     * @param hExpKey дескриптор ключа, на котором шифруется экспортируемый ключ. 
     * @param dwBlobType тип экспортируемого BLOB-объекта ключа. 
     * @param dwFlags флаги
     * @return размер данных экспортируемого ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpExportKeySize(Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags) {
        
        int ok = 0;

        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }

            // hExpKey is not checked for zero and is passed through as given.
            ok = LibraryWrapper.cpExportKeySize(hProv.intValue(), hKey.intValue(), hExpKey.intValue(), dwBlobType, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            ok = LibraryWrapper.cpExportKeySize(hProv.longValue(), hKey.longValue(), hExpKey.longValue(), dwBlobType, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }

        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error export key size ");
        }

        return ok;
    }


    /**
     * Экспорт ключа из CSP в BLOB-объект ключа.
     *
     * @param hProv хэндл провайдера
     * @param hKey дескриптор ключа для экспорта.
     * @param hExpKey дескриптор ключа, на котором шифруется экспортируемый ключ.
     * @param dwBlobType тип BLOB ключа для экспорта.
     * @param dwFlags флаги
     * @return BLOB-объект ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpExportKeyData(Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags) {
        
        byte[] out = null;

            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }

                // hExpKey is passed through without a zero check.
                out = LibraryWrapper.cpExportKeyData(hProv.intValue(), hKey.intValue(), hExpKey.intValue(), dwBlobType, dwFlags);
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }

                out = LibraryWrapper.cpExportKeyData(hProv.longValue(), hKey.longValue(), hExpKey.longValue(), dwBlobType, dwFlags);
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                                        + " Please set CSP library bit to 32 or 64");
            }

            // Null is the only failure signal. An empty array is returned as success.
            if (out == null) {
                throw new CSPException(new ErrorResolver(hProv), "Error export key data ");
            }

        return out;
    }
    
    
    /**
     * Экспорт ключа из CSP в BLOB-объект ключа с использованием данных открытого ключа.
     *
     * @param hProv хэндл провайдера
     * @param hKey дескриптор ключа для экспорта.
     * @param hPubKeyData данные открытого ключа.
     * @param dwBlobType тип BLOB ключа для экспорта.
     * @param dwFlags флаги
     * @return BLOB-объект ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpExportKeyData(Number hProv, Number hKey, byte[] hPubKeyData, int dwBlobType , int dwFlags) {
    
        byte[] out = null;

            // The public-key data is converted with DataConverter before being passed to the
            // variant of the call that takes a byte array.
            byte[] pubKeyData= DataConverter.byteArrayToByteArray(hPubKeyData);

            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == hKey.intValue()) {
                    throw new IllegalArgumentException("Key not loaded");
                }

                // This variant takes public-key bytes instead of a key handle.
                out = LibraryWrapper.cpExportKeyDataSecond(hProv.intValue(), hKey.intValue(), pubKeyData, dwBlobType, dwFlags);
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == hKey.longValue()) {
                    throw new IllegalArgumentException("Key not loaded");
                }

                out = LibraryWrapper.cpExportKeyDataSecond(hProv.longValue(), hKey.longValue(), pubKeyData, dwBlobType, dwFlags);
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                                        + " Please set CSP library bit to 32 or 64");
            }

            if (out == null) {
                throw new CSPException(new ErrorResolver(hProv), "Error export key data ");
            }

        return out;
    }
    
    
    /**
     * Экспорт ключа из CSP в BLOB-объект ключа заданного размера.
     * 
     * @param hProv хэндл провайдера
     * @param hKey дескриптор ключа для экспорта.
     * @param hExpKey дескриптор ключа, на котором шифруется экспортируемый ключ.
     * @param dwBlobType тип BLOB ключа для экспорта.
     * @param dwFlags флаги
     * @param dwSizeBlob размер BLOB-объекта
     * @return BLOB-объект ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpExportKeyDataEx(Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags, int dwSizeBlob) {
        
        byte[] out = null;
            
            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }

                // dwSizeBlob is passed as is and is not compared with the length of the returned
                // array.
                out = LibraryWrapper.cpExportKeyDataEx(hProv.intValue(), hKey.intValue(), hExpKey.intValue(), dwBlobType, dwFlags, dwSizeBlob);
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == hKey.longValue()) {
                    throw new IllegalArgumentException("Key not loaded");
                }

                out = LibraryWrapper.cpExportKeyDataEx(hProv.longValue(), hKey.longValue(), hExpKey.longValue(), dwBlobType, dwFlags, dwSizeBlob);
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                                        + " Please set CSP library bit to 32 or 64");
            }

            if (out == null) {
                throw new CSPException(new ErrorResolver(hProv), "Error export key data ");
            }

        return out;
    }
    
    
    /**
     * Получить хендл на ключ пользователя из ключевого носителя
     * 
     * @param hProv индекс провайдера
     * @param dwKeySpec тип ключа
     * @return хендл на найденный ключ
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpGetUserKey(Number hProv, int dwKeySpec) {
        
        Number phUserKey = 0; 
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // A zero key handle from the library means no key of dwKeySpec was found, and it is
            // reported as CSPException.
            phUserKey   = LibraryWrapper.cpGetUserKey(hProv.intValue(), dwKeySpec);
            
            if (phUserKey.intValue() == 0){
               throw new CSPException(new ErrorResolver(hProv), "Error get user key ");
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            phUserKey   = LibraryWrapper.cpGetUserKey(hProv.longValue(), dwKeySpec);
            
            if (phUserKey.longValue() == 0){
               throw new CSPException(new ErrorResolver(hProv), "Error get user key ");
            }
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }

        // The key handle is returned as an int or a long, depending on the bit mode.
        return phUserKey;
    }

    
    /**
     * Импорт BLOB-объекта ключа в CSP.
     *
     * @param hProv хэндл провайдера
     * @param pbData импортируемый BLOB-объект ключа.
     * @param dwDataLen размер в байтах BLOB-объекта ключа.
     * @param hPubKey дескриптор ключа для расшифрования импортируемого ключа.
     * @param dwFlags флаги
     * @return дескриптор импортированного ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpImportKey(Number hProv, byte[] pbData, int dwDataLen, Number hPubKey, int dwFlags) {

        // The blob is converted once, before the bit-width branch, so both branches send the same
        // array.
        byte[] data = DataConverter.byteArrayToByteArray(pbData);

        Number phKey = 0; 

            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }

                // dwDataLen is passed separately and is not compared with pbData.length here.
                // hPubKey may be zero, because it is not checked.
                phKey = LibraryWrapper.cpImportKey(hProv.intValue(), data, dwDataLen, hPubKey.intValue(), dwFlags);
                
                if (0 == phKey.intValue()) {
                    throw new CSPException(new ErrorResolver(hProv), "Error import key ");
                }
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                phKey  = LibraryWrapper.cpImportKey(hProv.longValue(), data, dwDataLen, hPubKey.longValue(), dwFlags);
                
                if (0 == phKey.longValue()) {
                    throw new CSPException(new ErrorResolver(hProv), "Error import key ");
                }
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                                        + " Please set CSP library bit to 32 or 64");
            }

        // The imported key handle is returned as a Number matching the bit mode.
        return phKey;
    }

    
    /**
     * Импорт BLOB-объекта ключа в CSP с использованием данных открытого ключа.
     * 
     * @param hProv хэндл провайдера
     * @param pbData импортируемый BLOB-объект ключа.
     * @param dwDataLen размер в байтах BLOB-объекта ключа.
     * @param pubKeyData данные открытого ключа.
     * @param dwFlags флаги
     * @return дескриптор импортированного ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpImportKey(Number hProv, byte[] pbData, int dwDataLen, byte[] pubKeyData, int dwFlags) {
    
        // Both the blob and the public-key bytes are converted before the native call.
        byte[] data = DataConverter.byteArrayToByteArray(pbData);
        byte[] pKeyData = DataConverter.byteArrayToByteArray(pubKeyData);
        Number phKey = 0; 

            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }

                // This variant takes public-key data instead of a key handle.
                phKey = LibraryWrapper.cpImportKeySecond(hProv.intValue(), data, dwDataLen, pKeyData, dwFlags);
                
                if (0 == phKey.intValue()) {
                    throw new CSPException(new ErrorResolver(hProv), "Error import key ");
                }
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                phKey  = LibraryWrapper.cpImportKeySecond(hProv.longValue(), data, dwDataLen, pKeyData, dwFlags);
                
                if (0 == phKey.longValue()) {
                    throw new CSPException(new ErrorResolver(hProv), "Error import key ");
                }
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                                        + " Please set CSP library bit to 32 or 64");
            }

        // The imported key handle is returned as a Number matching the bit mode.
        return phKey;
    }
    
    
    /**
     * Создание объекта хэширования.
     * 
     * @param hProv хэндл провайдера
     * @param algId идентификатор алгоритма хэширования 
     * @param hKey хэндл ключа
     * @param dwFlags флаги
     * @return дескриптор созданного объекта хэширования.
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpCreateHash(Number hProv, int algId, Number hKey, int dwFlags) {
        
        Number phHash = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
        
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // hKey is not checked for zero, so hashing without a key is allowed.
            phHash  = LibraryWrapper.cpCreateHash(hProv.intValue(), algId, hKey.intValue(), dwFlags);
            
            if (phHash.intValue() == 0) {
                // The algorithm id is included in the message to identify which algorithm failed.
                throw new CSPException(new ErrorResolver(hProv), "Error create hash. Algoritm (" + algId + ")");
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            phHash  = LibraryWrapper.cpCreateHash(hProv.longValue(), algId, hKey.longValue(), dwFlags);
            
            if (phHash.longValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error create hash. Algoritm (" + algId + ")");
            }
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        
        // The hash handle is returned as a Number matching the bit mode.
        return phHash;
    }
    
    
    /**
     * Уничтожение объекта хэширования.
     * 
     * @param hProv индекс провайдера
     * @param phHash хендл на хеш, который будет уничтожен
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpDestroyHash(Number hProv, Number phHash) { 
        
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
        
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // A zero hash handle is rejected before the native call.
            if (0 == phHash.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            ok  = LibraryWrapper.cpDestroyHash(hProv.intValue(), phHash.intValue());
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == phHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            ok  = LibraryWrapper.cpDestroyHash(hProv.longValue(), phHash.longValue());
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // A zero result means the hash object was not destroyed.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error destroy hash ");
        }
        
        return ok;
    }
    
    
    /**
     * Получение размера данных указанного параметра хэша.
     * 
     * @param hProv индекс провайдера 
     * @param hHash дескриптор объекта хэширования.
     * @param dwParam параметр хэша.
     * @param dwFlags флаги
     * @return размер данных параметра
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpGetHashParamSize(Number hProv, Number hHash, int dwParam, int dwFlags) {
        
        int hashSize = 0;

        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            hashSize = LibraryWrapper.cpGetHashParamSize(hProv.intValue(), hHash.intValue(), dwParam, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            hashSize = LibraryWrapper.cpGetHashParamSize(hProv.longValue(), hHash.longValue(), dwParam, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // A hash parameter size of 0 is always turned into an exception.
        if (hashSize == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error get hash param size " + "(" + dwParam + ") ");
        }
        
        return hashSize;
    }
    
    
    /**
     * Получение данных указанного параметра хэша.
     * 
     * @param hProv индекс провайдера 
     * @param hHash дескриптор объекта хэширования.
     * @param dwParam параметр хэша. 
     * @param dwFlags флаги
     * @return данные параметра
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpGetHashParamData(Number hProv, Number hHash, int dwParam, int dwFlags) {
        
        byte[] m_HashData = null;
        
            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == hHash.intValue()) {
                    throw new IllegalArgumentException("Hash not create");
                }
                
                m_HashData = LibraryWrapper.cpGetHashParamData(hProv.intValue(), hHash.intValue(), dwParam, dwFlags);
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == hHash.longValue()) {
                    throw new IllegalArgumentException("Hash not create");
                }
                
                m_HashData = LibraryWrapper.cpGetHashParamData(hProv.longValue(), hHash.longValue(), dwParam, dwFlags);
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                                        + " Please set CSP library bit to 32 or 64");
            }
            
            // Null means failure. The parameter number is included in the exception message.
            if (m_HashData == null) {
                throw new CSPException(new ErrorResolver(hProv), "Error get hash param data " + "(" + dwParam + ") ");
            }
        
        return m_HashData;
    }
    
    
    /**
     * Хэширует данные
     * 
     * @param hProv индекс провайдера
     * @param hHash хендл хеша
     * @param pbData данные для хеширования
     * @param pdwDataLen длина данных
     * @param dwFlags флаги
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpHashData(Number hProv, Number hHash, byte[] pbData, int pdwDataLen, int dwFlags) {
        
        // The data is converted before the native call. pdwDataLen is passed separately and is not
        // compared with the array length here.
        byte[] pbData_temp = DataConverter.byteArrayToByteArray(pbData);
        
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            ok  = LibraryWrapper.cpHashData(hProv.intValue(), hHash.intValue(), pbData_temp, pdwDataLen, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            ok  = LibraryWrapper.cpHashData(hProv.longValue(), hHash.longValue(), pbData_temp, pdwDataLen, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // A zero result means the data was not added to the hash.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error hash data ");
        }
        
        return ok;
    }
    
    
    /**
     * This returns the signature length the library reports for the given hash and key type. It
     * requires non-zero provider and hash handles.
     */
    public static int cpSignHashSize(Number hProv, Number phHash, int dwKeySpec, String sDescription, int dwFlags) {
        
        int hashSigSize = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == phHash.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            hashSigSize = LibraryWrapper.cpSignHashSize(hProv.intValue(), phHash.intValue(), dwKeySpec, sDescription, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == phHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            hashSigSize = LibraryWrapper.cpSignHashSize(hProv.longValue(), phHash.longValue(), dwKeySpec, sDescription, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // A signature size of 0 means failure, and the message is the same one cpSignHashData
        // uses.
        if (hashSigSize == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error create sign ");
        }
        
        return hashSigSize;
        
    }
    
    
    /**
     * Вычисление цифровой подписи хэша.
     * 
     * @param hProv индекс провайдера
     * @param phHash хендл хеша
     * @param dwKeySpec тип ключа
     * @param sDescription описание подписываемых данных
     * @param dwFlags флаги; при значении 0 порядок байт подписи инвертируется
     * @return подпись
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpSignHashData(Number hProv, Number phHash, int dwKeySpec, String sDescription, int dwFlags) {
    
        byte[] out = null;
            
            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == phHash.intValue()) {
                    throw new IllegalArgumentException("Hash not create");
                }
                
                // Signing requires both a provider handle and a hash handle.
                out = LibraryWrapper.cpSignHashData(hProv.intValue(), phHash.intValue(), dwKeySpec, sDescription, dwFlags);
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == phHash.longValue()) {
                    throw new IllegalArgumentException("Hash not create");
                }
                
                out = LibraryWrapper.cpSignHashData(hProv.longValue(), phHash.longValue(), dwKeySpec, sDescription, dwFlags);
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                                        + " Please set CSP library bit to 32 or 64");
            }
            
            if (out == null) {
                throw new CSPException(new ErrorResolver(hProv), "Error create sign ");
            }
            
            // When dwFlags is 0, the signature bytes are reversed into a new array before being
            // returned. cpVerifySignature compensates for this by trying both orders. For any
            // non-zero flag the library order is kept.
            if (dwFlags == 0) {
                out = UtilCM.inverseCopyByte(out, 0, out.length);
            }
        
        return out;
    }
    
    
    /**
     * Вычисление цифровой подписи хэша с заданным размером подписи.
     * 
     * @param hProv индекс провайдера
     * @param phHash хендл хеша
     * @param dwKeySpec тип ключа
     * @param sDescription описание подписываемых данных
     * @param dwFlags флаги; при значении 0 порядок байт подписи инвертируется
     * @param dwSigLen размер подписи
     * @return подпись
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpSignHashData(Number hProv, Number phHash, int dwKeySpec, String sDescription, int dwFlags, int dwSigLen) {
    
        byte[] out = null;
            
            if (TumarCspFunctions.getLibraryBit() == 32) {
                
                if (0 == hProv.intValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == phHash.intValue()) {
                    throw new IllegalArgumentException("Hash not create");
                }
                
                // The variant with an explicit signature length, dwSigLen, is passed to the
                // library unchecked.
                out = LibraryWrapper.cpSignHashDataSecond(hProv.intValue(), phHash.intValue(), dwKeySpec, sDescription, dwFlags, dwSigLen);
                
            } else if (TumarCspFunctions.getLibraryBit() == 64) {
                
                if (0 == hProv.longValue()) {
                    throw new IllegalArgumentException("Provider not loaded");
                }
                
                if (0 == phHash.longValue()) {
                    throw new IllegalArgumentException("Hash not create");
                }
                
                out = LibraryWrapper.cpSignHashDataSecond(hProv.longValue(), phHash.longValue(), dwKeySpec, sDescription, dwFlags, dwSigLen);
                
            } else {
                throw new RuntimeException("CSP library bit must be set."
                        + " Please set CSP library bit to 32 or 64");
            }
            
            if (out == null) {
                throw new CSPException(new ErrorResolver(hProv), "Error create sign ");
            }
            
            // The reversal rule is the same as in the other overload: dwFlags equal to 0 means the
            // returned signature is reversed.
            if (dwFlags == 0) {
                out = UtilCM.inverseCopyByte(out, 0, out.length);
            }
        
        return out;
    }
    
    
    /**
     * Проверка подписи: сначала с подписью в исходном порядке байт,
     * при неудаче - с подписью в обратном порядке байт.
     */
    public static int cpVerifySignature(Number hProv, Number phHash, byte[] pbSignature, int dwSigLen, Number phPubKey, String sDescription, int dwFlags) {
        
        byte[] tmp = pbSignature;

        // The signature is reversed into a separate copy before either call, so both byte orders
        // are ready and the caller's array is not modified by this method.
        byte[] data = UtilCM.inverseCopyByte(tmp, 0, tmp.length);
        
        byte[] dataFirst = DataConverter.byteArrayToByteArray(data);
        byte[] dataSecond = DataConverter.byteArrayToByteArray(tmp);
        
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // The signature is first tried in the caller's byte order. Only a zero result leads to
            // the second attempt, so a signature that verifies as given never triggers the
            // reversed check.
            ok = LibraryWrapper.cpVerifySignature(hProv.intValue(), phHash.intValue(), dataSecond, dwSigLen, phPubKey.intValue(), sDescription, dwFlags);
            
            if (0 == ok) {
                // This retries with the reversed bytes. It pairs with cpSignHashData, which
                // reverses the signature when dwFlags is 0, so signatures in either order can
                // verify. A failure of this second attempt is what later becomes the CSPException.
                ok = LibraryWrapper.cpVerifySignature(hProv.intValue(), phHash.intValue(), dataFirst, dwSigLen, phPubKey.intValue(), sDescription, dwFlags);
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // The 64-bit branch uses the same two-step order as the 32-bit one: caller's byte
            // order first, reversed bytes only if that returns 0.
            ok = LibraryWrapper.cpVerifySignature(hProv.longValue(), phHash.longValue(), dataSecond, dwSigLen, phPubKey.longValue(), sDescription, dwFlags);
            
            if (0 == ok) {
                ok = LibraryWrapper.cpVerifySignature(hProv.longValue(), phHash.longValue(), dataFirst, dwSigLen, phPubKey.longValue(), sDescription, dwFlags);
            }
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // By this point both byte orders have been tried, so the exception means neither order
        // verified.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error verify signature ");
        }

        return ok;
    }
    
    
    /**
     * Проверка подписи, переданной как есть.
     * В 32-битном режиме при dwFlags == CRYPT_OBJECT_CRT открытый ключ может быть не загружен.
     */
    public static int cpVerifyObjectSignature(Number hProv, Number phHash, byte[] pbSignature, int dwSigLen, Number phPubKey, 
            String sDescription, int dwFlags) {

        int ok = 0;

        if (TumarCspFunctions.getLibraryBit() == 32) {
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // With exactly CRYPT_OBJECT_CRT, a zero public-key handle is let through to the
            // library in 32-bit mode. Any other flag value requires a loaded public key.
            if ((dwFlags != CRYPT_OBJECT_CRT) && (0 == phPubKey.intValue())) {
                throw new IllegalArgumentException("Public key not load");
            }

            // The signature goes to the library exactly as passed. There is no copy through
            // DataConverter and no reversed retry, unlike cpVerifySignature.
            ok = LibraryWrapper.cpVerifySignature(hProv.intValue(), phHash.intValue(), pbSignature, dwSigLen, phPubKey.intValue(), sDescription,
                    dwFlags);



        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            if (0 == phHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            if (0 == phPubKey.longValue()) {
                throw new IllegalArgumentException("Public key not load");
            }


            // The 64-bit branch also rejects a zero hash handle and a zero public-key handle
            // whatever the flags are, so the CRYPT_OBJECT_CRT exception applies only in 32-bit mode.
            ok = LibraryWrapper.cpVerifySignature(hProv.longValue(), phHash.longValue(), pbSignature, dwSigLen, phPubKey.longValue(), sDescription,
                    dwFlags);

        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }

        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error verify signature ");
        }

        return ok;
    }
    
    
    /**
     * Создание ключа, производного от хэша.
     * 
     * @param hProv индекс провайдера 
     * @param algId идентификатор алгоритма производного ключа.
     * @param phBaseData хендл на хеш
     * @param dwFlags флаги
     * @return дескриптор производного ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpDeriveKey(Number hProv, int algId, Number phBaseData, int dwFlags) {
        
        Number phDerivKey = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
                
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == phBaseData.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            // The derived key is built from the hash handle given in phBaseData, which must be
            // non-zero.
            phDerivKey  = LibraryWrapper.cpDeriveKey(hProv.intValue(), algId, phBaseData.intValue(), dwFlags);
            
            // A zero derived handle is reported together with the algorithm id.
            if (phDerivKey.intValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error derive key. Algorithm(" + algId + ") ");
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == phBaseData.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            phDerivKey  = LibraryWrapper.cpDeriveKey(hProv.longValue(), algId, phBaseData.longValue(), dwFlags);
            
            if (phDerivKey.longValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error derive key. Algorithm(" + algId + ") ");
            }
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // The handle comes back as a Number holding an int or a long, depending on the mode.
        return phDerivKey;
    }
    
    
    /**
     * Дублирование ключа.
     * 
     * @param hProv индекс провайдера
     * @param hKey дескриптор дублируемого ключа.
     * @param dwFlags флаги
     * @return дескриптор дубликата ключа
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpDuplicateKey(Number hProv, Number hKey, int dwFlags) {
        
        Number phKey = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not load");
            }
            
            // The duplicate is a new handle. A zero result is turned into CSPException.
            phKey  = LibraryWrapper.cpDuplicateKey(hProv.intValue(), hKey.intValue(), dwFlags);
            
            if (phKey.intValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error duplicate key ");
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not load");
            }
            
            phKey  = LibraryWrapper.cpDuplicateKey(hProv.longValue(), hKey.longValue(), dwFlags);
            
            if (phKey.longValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error duplicate key ");
            }
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // The duplicate key handle is returned as a Number matching the bit mode.
        return phKey;
    }
    
    
    /**
     * This returns dwLen random bytes from the provider. A null result from the library becomes a
     * CSPException. dwLen itself is not checked here.
     */
    public static byte[] cpGenRandom(Number hProv, int dwLen) {
        
        byte[] tmp = null;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            tmp = LibraryWrapper.cpGenRandom(hProv.intValue(), dwLen);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            tmp = LibraryWrapper.cpGenRandom(hProv.longValue(), dwLen);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // Null is the library's only failure signal here, so an empty array is returned as
        // success.
        if(tmp == null) {
            throw new CSPException(new ErrorResolver(hProv), "Error generate random bytes ");
        }
        
        
        return tmp;
    }
    
    
    
    /**
     * Генерация ключа.
     * 
     * @param hProv  индекс провайдера
     * @param algId идентификатор алгоритма ключа.
     * @param dwFlags флаги
     * @return дескриптор нового ключа.
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpGenKey(Number hProv, int algId, int dwFlags) {

        Number phKey = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // A zero key handle from the library means generation failed for algId.
            phKey  = LibraryWrapper.cpGenKey(hProv.intValue(), algId, dwFlags);
            
            if (phKey.intValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error generate key. Algorithm(" + algId + ") ");
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            phKey  = LibraryWrapper.cpGenKey(hProv.longValue(), algId, dwFlags);
            
            if (phKey.longValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error generate key. Algorithm(" + algId + ") ");
            }
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // The new key handle is returned as a Number matching the active bit mode.
        return phKey;
    }
    
    
    /**
     * Расшифровывает данные, ранее зашифрованные с помощью cpEncrypt
     * 
     * @param hProv индекс провайдера
     * @param hKey хендл на ключ для расшифрования
     * @param hHash хендл хеша
     * @param bFinal признак последнего блока
     * @param dwFlags флаги
     * @param pbData данные для расшифрования
     * @param pdwDataLen длина данных
     * @return расшифрованные данные
     */
    public static byte[] cpDecrypt(Number hProv, Number hKey, Number hHash, int bFinal, int dwFlags, byte[] pbData, int pdwDataLen) {
        
        byte[] tmp = null;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            // pbData is passed without DataConverter. hHash may be zero, because it is not
            // checked.
            tmp = LibraryWrapper.cpDecrypt(hProv.intValue(), hKey.intValue(), hHash.intValue(), bFinal, dwFlags, pbData, pdwDataLen);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
             
            tmp = LibraryWrapper.cpDecrypt(hProv.longValue(), hKey.longValue(), hHash.longValue(), bFinal, dwFlags, pbData, pdwDataLen);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // Null from the library is turned into CSPException. An empty array counts as success.
        if (tmp == null) {
            throw new CSPException(new ErrorResolver(hProv), "Error Decrypt data ");
        }
        
        return tmp;
    }
    
    
    /**
     * Шифрование данных на указанном ключе.
     * 
     * @param hProv индекс провайдера,
     * @param hKey дескриптор ключа шифрования,
     * @param hHash хендл хеша,
     * @param bFinal признак последнего блока данных,
     * @param dwFlags флаги,
     * @param pbData данные для шифрования.
     * @param pdwDataLen длина данных для шифрования.
     * @param dwBufLen размер буфера.
     * @return зашифрованные данные
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpEncrypt(Number hProv, Number hKey, Number hHash, int bFinal, int dwFlags, byte[] pbData, int pdwDataLen, int dwBufLen) {
        
        byte[] tmp = null;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            // pbData is passed without DataConverter. dwBufLen and pdwDataLen go to the library
            // unchecked.
            tmp = LibraryWrapper.cpEncrypt(hProv.intValue(), hKey.intValue(), hHash.intValue(), bFinal, dwFlags, pbData, pdwDataLen, dwBufLen);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
                
            tmp = LibraryWrapper.cpEncrypt(hProv.longValue(), hKey.longValue(), hHash.longValue(), bFinal, dwFlags, pbData, pdwDataLen, dwBufLen);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // Null from the library means the encryption failed.
        if(tmp == null) {
            throw new CSPException(new ErrorResolver(hProv), "Error Encrypt data ");
        }
        
        return tmp;
    }
    
    
    /**
     * Дублирование объекта хэширования.
     * 
     * @param hProv индекс провайдера
     * @param hHash дескриптор копируемого объекта хэширования.
     * @param dwFlags флаги
     * @return дескриптор нового объекта хэширования
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static Number cpDuplicateHash(Number hProv, Number hHash, int dwFlags) {
       
        Number phHash = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            // A zero handle for the copy is reported as an error.
            phHash = LibraryWrapper.cpDuplicateHash(hProv.intValue(), hHash.intValue(), dwFlags);
            
            if (phHash.intValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error Duplicate Hash ");
            }
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            phHash = LibraryWrapper.cpDuplicateHash(hProv.longValue(), hHash.longValue(), dwFlags);
            
            if (phHash.longValue() == 0){
                throw new CSPException(new ErrorResolver(hProv), "Error Duplicate Hash ");
            }
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // The new hash handle is returned as a Number matching the active bit mode.
        return phHash;
    }

    
    /**
     * Хэширует ключ сеанса.
     * 
     * @param hProv хендл провайдера
     * @param hHash хендл объекта хэширования. 
     * @param hKey хендл ключа сеанса для хэширования.
     * @param dwFlags флаги
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpHashSessionKey(Number hProv, Number hHash, Number hKey, int dwFlags) { 
        
        int ok = 0;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
                
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // The key is checked before the hash, so when both are zero the message names the key.
            if (0 == hKey.intValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            if (0 == hHash.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }

            ok = LibraryWrapper.cpHashSessionKey(hProv.intValue(), hHash.intValue(), hKey.intValue(), dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hKey.longValue()) {
                throw new IllegalArgumentException("Key not loaded");
            }
            
            if (0 == hHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }

            ok = LibraryWrapper.cpHashSessionKey(hProv.longValue(), hHash.longValue(), hKey.longValue(), dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // A zero result means the session key was not hashed.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error hash session key ");
        }
        
        return ok;
    }
    
    
    /**
     * Установка параметра объекта хэширования
     * 
     * @param hProv хендл провайдера
     * @param hHash хендл объекта хэширования.
     * @param dwParam параметр
     * @param pbData данные параметра
     * @param dwFlags флаги
     * @return результат функции библиотеки (не 0 при успехе)
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static int cpSetHashParam(Number hProv, Number hHash, int dwParam, byte[] pbData, int dwFlags) {
        
        int ok = 0;
        
        // The converted parameter data, not pbData itself, reaches the library.
        byte[] data = DataConverter.byteArrayToByteArray(pbData);
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.intValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
            
            ok = LibraryWrapper.cpSetHashParam(hProv.intValue(), hHash.intValue(), dwParam, data, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            if (0 == hHash.longValue()) {
                throw new IllegalArgumentException("Hash not create");
            }
                
            ok = LibraryWrapper.cpSetHashParam(hProv.longValue(), hHash.longValue(), dwParam, data, dwFlags);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // The parameter number is included in the error message.
        if (ok == 0) {
            throw new CSPException(new ErrorResolver(hProv), "Error set hash param" + "(" + dwParam + ") ");
        }
        
        return ok;
    }
    
    
    /**
     * This creates a profile through the provider and returns the string the library produces.
     * Null becomes a CSPException.
     */
    public static String cpCreateProfile(String profile_name, String is_pin_cache, String set_lang, 
                String set_res, String user_name, String label, int algorithm_set_ex, int algorithm_set_sign, Number hProv) {
        
        String lib = null;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            lib = LibraryWrapper.cpCreateProfile(profile_name, is_pin_cache, set_lang, set_res, 
                                                    user_name, label, algorithm_set_ex, algorithm_set_sign, hProv.intValue());
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            lib = LibraryWrapper.cpCreateProfile(profile_name, is_pin_cache, set_lang, set_res, 
                                                    user_name, label, algorithm_set_ex, algorithm_set_sign, hProv.longValue());
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        if (lib == null) {
               throw new CSPException(new ErrorResolver(hProv), "Error create profile ");
        }
        
        return lib;
    }
    
    
    /**
     * This builds a URL string from the given settings through the provider. Null from the library
     * becomes a CSPException.
     */
    public static String cpCreateUrl(String user_name, String language, String algorithim_ex, 
                    String algorithim_sign, String secure_algorithm, String token_label, int cache, int secur_messaging, Number hProv) {
        
        String lib = null;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            lib = LibraryWrapper.cpCreateUrl(user_name, language, algorithim_ex, algorithim_sign, 
                                                secure_algorithm, token_label, cache, secur_messaging, hProv.intValue());
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }

            lib = LibraryWrapper.cpCreateUrl(user_name, language, algorithim_ex, algorithim_sign, 
                                                secure_algorithm, token_label, cache, secur_messaging, hProv.longValue());
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        if (lib == null) {
               throw new CSPException(new ErrorResolver(hProv), "Error create url ");
        }
        
        return lib;
    }
    
    
    /**
     * Переводит старый URL в новый.
     * 
     * @param szName старый url
     * @param szFileSys
     * @param dwFType
     * @param hProv
     * 
     * @return новый url
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static String cpUrlToNewUrl(String szName, String szFileSys, int dwFType, Number hProv) {
        
        String newUrl = null;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // szFileSys and dwFType are passed through unchecked. Only the provider handle is
            // validated.
            newUrl = LibraryWrapper.cpUrlToNewUrl(szName, szFileSys, dwFType, hProv.intValue());
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            newUrl = LibraryWrapper.cpUrlToNewUrl(szName, szFileSys, dwFType, hProv.longValue());
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        // Null from the library means the conversion failed.
        if (newUrl == null) {
            // szName is included in the message so the URL that failed to convert is visible.
            throw new CSPException(new ErrorResolver(hProv), "Error convert url to new url " + "(" + szName + ")");
        }
            
        return newUrl;
    }
    
    
    /**
     * Получение данных указанного параметра провайдера.
     * Для параметра PP_LAST_ERROR провайдер может быть не загружен.
     * 
     * @param hProv хендл провайдера.  
     * @param dwParam параметр провайдера.
     * @param dwFlags флаги. 
     * @param dwField поле параметра
     * @return данные параметра; null, если библиотека не вернула данных с кодом ошибки 0 или 259
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpGetProvParamByte(Number hProv,  int dwParam, int dwFlags, int dwField) {

        byte[] byteData = null;

        if (TumarCspFunctions.getLibraryBit() == 32) {
            // A zero provider handle is allowed only for PP_LAST_ERROR. For every other parameter
            // it is rejected before the native call.
            if (0 == hProv.intValue() && dwParam != PP_LAST_ERROR) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            byteData = LibraryWrapper.cpGetProvParamByte(hProv.intValue(), dwParam, dwFlags, dwField);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            // The 64-bit branch uses the same rule: only PP_LAST_ERROR may be read without a loaded
            // provider.
            if (0 == hProv.longValue() && dwParam != PP_LAST_ERROR) {
                throw new IllegalArgumentException("Provider not loaded");
            }

            byteData = LibraryWrapper.cpGetProvParamByte(hProv.longValue(), dwParam, dwFlags, dwField);
            
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        if (byteData == null) {
            
            // The exception is created first so that its resolved error code can be inspected
            // before deciding to throw.
            CSPException exp = new CSPException(new ErrorResolver(hProv), "Error get provider param data (" + dwParam + ") ");
            
            // A null result with error code 259 or 0 is treated as "no data" and returned as null.
            // Any other code is thrown.
            if (exp.errorRes.error != 259 && exp.errorRes.error != 0) {
                throw exp;
            } 
            
        } else {
                
                // For PP_LAST_ERROR the data is converted to SUN_CPU_ENDIAN byte order. This is
                // also the only parameter that may be read with a zero provider handle.
                if (dwParam == PP_LAST_ERROR) {
                    byteData = UtilCM.copyByte(byteData, 0, byteData.length, SUN_CPU_ENDIAN);
                }
                
                // PP_ENUM_SIGN_KEY_ALG and PP_ENUM_EXCH_KEY_ALG are converted only for fields 0, 1,
                // 2, 3, 6 and 7. Fields 4 and 5, and any other field, are returned unchanged.
                if ((dwParam == PP_ENUM_SIGN_KEY_ALG || dwParam == PP_ENUM_EXCH_KEY_ALG)
                && (dwField == 0 || dwField == 1 || dwField == 2 || dwField == 3 || dwField == 6
                || dwField == 7)) {
                    byteData = UtilCM.copyByte(byteData, 0, byteData.length, SUN_CPU_ENDIAN);
                }

                // PP_ENUM_CNT_PRIV_KEYS is converted only for its integer fields.
                if (dwParam == PP_ENUM_CNT_PRIV_KEYS && (dwField == PK_KEYSTATE || 
                dwField == PK_KEY_EXP_STATE || dwField == PK_KEY_ALGID)) {
                    byteData = UtilCM.copyByte(byteData, 0, byteData.length, SUN_CPU_ENDIAN);
                }
                
                // PP_ENUMALGS, PP_ENUMALGS_EX, PP_VERSION and PP_CNT_KEYS_COUNT are converted
                // whatever the field. The conditions above are checked independently, in this
                // order, and each conversion starts from the output of the previous step.
                if (dwParam == PP_ENUMALGS || dwParam == PP_ENUMALGS_EX || 
                dwParam == PP_VERSION || dwParam == PP_CNT_KEYS_COUNT) {
                    byteData = UtilCM.copyByte(byteData, 0, byteData.length, SUN_CPU_ENDIAN);
                }

                // This early return ends the success path. The return below is reached only for
                // the tolerated null case.
                return byteData;
            }

        return byteData;
    }
    
    
    /**
     * Получает сборку библиотеки TumarCSP
     * 
     * @return данные сборки
     */
    public static byte[] cpGetTumarCspBuild() {
        
        byte[] tmp = null;
        
        // Only the value 0 is rejected here. Unlike the other methods, any non-zero bit value, not
        // just 32 or 64, reaches the native call.
        if (TumarCspFunctions.getLibraryBit() == 0) {
            throw new RuntimeException("CSP library bit must be set."
                                     + " Please set CSP library bit to 32 or 64");
        }
        
        // The native result is returned without a null check, so a null build value reaches the
        // caller unchanged.
        tmp = LibraryWrapper.cpGetTumarCspBuild();
        
        
        return tmp;
    }

    
    /**
     * Разрядность tumar_csp
     * 
     * @return 32|64
     */
    public static int cpGetTumarCspBit() {
        
        int tmp = 0;
        
        // As in cpGetTumarCspBuild, only an unset bit value (0) is rejected before the native
        // query.
        if (TumarCspFunctions.getLibraryBit() == 0) {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }
        
        tmp = LibraryWrapper.cpGetTumarCspBit();
        
        // A result of 0 is an error only if ErrorResolver reports a non-zero error code. Otherwise
        // 0 is returned as is.
        if (tmp == 0) {
            // ErrorResolver is given 0 here because this query has no provider handle.
            CSPException exp = new CSPException(new ErrorResolver(0), "Error get tumar csp bit ");
            if (exp.errorRes.error != 0) {
                throw exp;
            }
        }
        
         return tmp;
    }
    
    
    /**
     * Получение данных по url.
     * 
     * @param hProv
     * @param szUrl
     * @param dwFlags тип запрашиваемых данных
     * @return  В случае успеха функция возвращает массив байтов указываемых данных.
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws CSPException
     */
    public static byte[] cpGetDataFromUrl(Number hProv, String szUrl, int dwFlags) {
        
        byte[] tmp = null;
        
        if (TumarCspFunctions.getLibraryBit() == 32) {
            
            if (0 == hProv.intValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            // The provider handle must be non-zero. szUrl is passed as given.
            tmp = LibraryWrapper.cpGetDataFromUrl(hProv.intValue(), szUrl, dwFlags);
            
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            
            if (0 == hProv.longValue()) {
                throw new IllegalArgumentException("Provider not loaded");
            }
            
            tmp = LibraryWrapper.cpGetDataFromUrl(hProv.longValue(), szUrl, dwFlags);
        } else {
            throw new RuntimeException("CSP library bit must be set."
                                    + " Please set CSP library bit to 32 or 64");
        }

        // The URL is included in the exception message so the failing request can be identified.
        if (tmp == null) {
            throw new CSPException(new ErrorResolver(hProv), "Error get data from url " + "(" + szUrl + ")");
        }
        
        //Для типов 7, 8, 9 данные приводятся к порядку байт платформы
        if (dwFlags == 7 || dwFlags == 8
            || dwFlags == 9 ) {
            // Result types 7, 8 and 9 are converted to SUN_CPU_ENDIAN byte order. All other types
            // are returned as the library produced them.
            tmp = UtilCM.copyByte(tmp, 0, tmp.length, SUN_CPU_ENDIAN);
        }
        
        return tmp;
        
    }    
    
        /**
     * Initialize native library
     * 
     * @param file path to library file
     */
    public static void initialize(String file) {
        // This delegates library loading to LibraryWrapper. The bit value that every other method
        // depends on is read from libraryBit in LibraryWrapper.
        LibraryWrapper.initialize(file);    
    }
}
