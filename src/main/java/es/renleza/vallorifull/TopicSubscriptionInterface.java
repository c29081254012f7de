package es.renleza.vallorifull;

/**
 * En esta interfaz tendremos que implementar el comportamiento
 * en caso de que ya se haya realizado la subscripción a un tema.
 */

public interface TopicSubscriptionInterface {
    /**
     * Only success is reported, since the interface has no failure method.
     */
    void onSuccess();
}
