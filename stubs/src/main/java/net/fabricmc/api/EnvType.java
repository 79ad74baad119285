// Stand-in for the mod loader's API, not the real one: the side a class belongs to.
package net.fabricmc.api;

public enum EnvType { CLIENT }
