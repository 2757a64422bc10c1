package kz.prilano.tumarcsp;

import java.io.File;
import java.io.Serializable;

import kz.prilano.core.UtilCM;

public class CSPUtil implements Serializable {

    /**
     * Функция смены пароля(Разблокировка ключевого носителя)
     *
     * @param profile  - Путь к контейнеру (p12 файл)
     * @param oldPass  - Текущий пароль
     * @param newPass  - Новый пароль
     * @throws IllegalArgumentException - если новый пароль менее 7ми знаков или старый неверный
     */
    public void changePasswd(String profile, String oldPass, String newPass) {
        // Null passwords become empty strings, and both are trimmed before use.
        String oldPassword = oldPass == null ? "" : oldPass.trim();
        String newPassword = newPass == null ? "" : newPass.trim();

        // A new password needs at least seven characters after trimming.
        if (newPassword.length() < 7) {
            throw new IllegalArgumentException("The password must be more than 6 digits");
        } else {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + profile);
            String newURL = UtilCM.getUrl(profile, oldPassword, LibraryWrapper.URL_PASS);
            Number hProv = TumarCspFunctions.cpAcquireContext(newURL, 0, LibraryWrapper.PV_TABLE);
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + hProv.intValue());
            // A zero handle means the container did not open with the old password.
            if (hProv.intValue() == 0) {
                throw new IllegalArgumentException("Old password is incorrect");
            } else {
                TumarCspFunctions.cpSetProvParam(hProv, LibraryWrapper.PP_CHANGE_PASSWORD, newPassword.getBytes(), 0);
                TumarCspFunctions.cpReleaseContext(hProv, 0);

            }
        }
    }

    /**
     * Keeps only bits 0x1E00, the algorithm class; for example 0xA00 (2560) gives 2560.
     */
    private int getAlgType(int x) {
        return x & 0x1E00;
    }

    /**
     * Получение типа ключа(Подписи или обмена)
     *
     * @param hProv - Хэндл провайдера
     * @param hKey  - Хэндл ключа
     * @return число 1 - подпись или 2 - обмен
     */
    public int getTypeKey(Number hProv, Number hKey) {
        int result;
        int type;

        result = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_ALGID, 0), 0, 1);
        type = getTypeKey(result);
        return type;
    }

    /**
     * Получение типа ключа(Подписи или обмена)
     *
     * @param algId - Идентификатор алгоритма ключа
     * @return число 1 - подпись или 2 - обмен
     */
    public int getTypeKey(int algId) {
        // ключи DH и RSA - ключи обмена, остальные - ключи подписи
        int isDH, isRSA, type;

        isDH = 1024;
        isRSA = 2560;
        if ((getAlgType(algId) != isDH) && (getAlgType(algId) != isRSA)) {
            type = 1; // ключи подписи
        } else {
            type = 2; // ключи обмена
        }
        return type;
    }

    /**
     * Создание профиля ключевого носителя
     *
     * @param keyName - Имя ключевого носителя
     * @param path    - Путь к папке с профилем
     * @param pass    - пароль
     * @return String с путём или null
     */
    public String createProfile(String keyName, String path, String pass) {
        String newProf;
        // Ensures the target folder exists before the provider creates the profile in it.
        this.getFolder(path);
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        newProf = TumarCspFunctions.cpCreateUrl(keyName, "file", keyName, pass, path, "p12", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, hProvLocal);
        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        return newProf;
    }

    /**
     * Создание профиля ключевого носителя в папке по умолчанию
     *
     * @param keyName - Имя ключевого носителя
     * @param pass    - пароль
     * @return String с путём или null
     */
    public String createProfile(String keyName, String pass) {
        String newProf;
        newProf = this.createProfile(keyName, "/sdcard/TumarCSP", pass);
        return newProf;
    }

    /**
     * If a non-directory occupies the path, it is deleted and replaced by a directory; errors are
     * ignored.
     */
    private void getFolder(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }

            if (!file.isDirectory()) {
                file.delete();
                file.mkdir();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a 16-character code from 16 random bytes and a 32-symbol alphabet; returns a shorter
     * or empty string if random generation fails.
     */
    public String genReference() {
        Number hProv = 0;
        StringBuilder str = new StringBuilder();
        try {
            char[] alf = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'M', 'N', 'P', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

            hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, 0);
            byte[] ref = TumarCspFunctions.cpGenRandom(hProv, 16);
            int j;
            for (int i = 0; i < ref.length; i++) {

                byte t = (byte) 0x80;
                // The remainder keeps the sign of the byte. Halving t shrinks the range until the
                // result fits the alphabet, and negative results are shifted by 32. Example: byte
                // -5 gives -5, then 27, which maps to 'V'.
                j = ref[i] % t;
                while (j >= alf.length) {
                    t = (byte) (t >> 1);
                    j = ref[i] % t;
                }
                while (j < 0) {
                    j = j + alf.length;
                }
                str.append(alf[j]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        return str.toString();
    }
}
