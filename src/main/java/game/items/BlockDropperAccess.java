package game.items;

// marker type for the package-level timer constructors
class BlockDropperAccess {
}
