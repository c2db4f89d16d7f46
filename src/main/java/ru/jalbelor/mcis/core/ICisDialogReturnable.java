package ru.jalbelor.mcis.core;

/**
 * Интерфейс взаимодействия с возвратными диалоговыми окнами.
 */
public interface ICisDialogReturnable {
    /**
     * Обработка результата на возвратном диалоге.
     *
     * @param result Возвращаемы объект.
     */
    void onDialogResult(Object result);
}
