package app.settings;

/** How a card id is read; only the defaults exist: the id as upper-case hex in tag byte order. */
public class CardReadSettings {
}
