package dev.wasteland.projectpal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import zombie.core.textures.Texture;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.Item;

/** Encodes item script icons as base64 PNG and remembers each result. */
final class PzItemIcons {
    // The getItemIcon schema caps the string at 24000 characters; a larger icon is dropped, not cut.
    private static final int MAX_LENGTH = 24_000;
    // Only touched on the game thread, so a plain map is enough. Null results are kept too.
    private final Map<String, String> icons = new HashMap<>();

    /**
     * The value is null for an unknown type, a missing texture, or an icon whose encoding is too
     * long.
     */
    CompletableFuture<String> get(String fullType) {
        // The pixels are read here on the game thread, so the future is already complete.
        if (!icons.containsKey(fullType)) {
            Item item = ScriptManager.instance.getSpecificItem(fullType);
            // The result is stored even when null, and containsKey rather than get keeps a stored
            // null from being looked up again.
            icons.put(fullType, item == null ? null : encode(item.getIcon()));
        }
        return CompletableFuture.completedFuture(icons.get(fullType));
    }

    private static String encode(Texture icon) {
        if (icon == null) return null;
        int width = icon.getWidth();
        int height = icon.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The pixel array is read as width by height ARGB ints, with each scan line width entries
        // long.
        image.setRGB(0, 0, width, height, icon.getPixels(), 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        String base64 = Base64.getEncoder().encodeToString(png.toByteArray());
        // Base64 gives 4 characters per 3 bytes, so the cap admits PNGs of up to 18000 bytes.
        return base64.length() > MAX_LENGTH ? null : base64;
    }
}
