package es.renleza.vallorifull;

/**
 * Esta clase es como un pequeño struct con los parámetros de una descarga
 */


class DownloadAppParams {
    /**
     * Fields stay null or 0 until the caller assigns them.
     */
    public String url;
    public String userAgent;
    public String contentDisposition;
    public String mimeType;
    public long contentLength;
}
