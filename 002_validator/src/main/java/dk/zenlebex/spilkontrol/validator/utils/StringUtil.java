package dk.zenlebex.spilkontrol.validator.utils;

public class StringUtil {

    /**
     * Writes the Danish letters æ, ø and å as ae, oe and aa (Æ, Ø and Å as Ae, Oe and Aa).
     */
    public static String replaceDanishChars(String text) {
        return text.replace("æ", "ae").replace("ø", "oe").replace("å", "aa")
                .replace("Æ", "Ae").replace("Ø", "Oe").replace("Å", "Aa");
    }
}
