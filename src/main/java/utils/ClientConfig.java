package utils;

/** The configuration a client identity reports (ClientIdentity.getConfig); no caller reads fields of it yet. */
public class ClientConfig {
}
