package dev.brasator.builds.model;

/**
 * Where a build item came from. The item lore shows SHOP as "Loja" and PLAYER as "Jogador".
 */
public enum BuildType {
    SHOP,
    PLAYER
}
