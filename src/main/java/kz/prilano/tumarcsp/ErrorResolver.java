package kz.prilano.tumarcsp;

import kz.prilano.core.UtilCM;

/**
 * Класс для определения ошибок провайдера
 */
public class ErrorResolver {

    String errorStr = "";
    int error = 0;

    /**
     * Конструктор. Получает последнюю ошибку провайдера
     */
    public ErrorResolver(Number hProv) {
        try {
            int bit = TumarCspFunctions.getLibraryBit();
            if (bit == 0) {
                throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
            }
            byte[] lastError = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_LAST_ERROR, 0, 0);

            error = UtilCM.byteToInt(lastError, 0, 1);

            if (error != 0) {
                errorStr = UtilCM.array2hex(lastError);
            }
        } catch (Exception e) {
            errorStr = "0x800B0008";
            error = 0x800B0008;
        }
    }

    /**
     * Возвращает в виде HEX строки код ошибки. Если ошибок не было, возвращает
     * пустую строку.
     *
     * @return код ошибки в HEX
     */
    @Override
    public String toString() {
        return errorStr;
    }

    /**
     * Возвращает код ошибки. Если ошибок не было, возвращает 0.
     *
     * @return код ошибки
     */
    public int getError() {
        return error;
    }
}
