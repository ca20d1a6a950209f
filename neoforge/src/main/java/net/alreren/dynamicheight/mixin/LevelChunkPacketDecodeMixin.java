/*
 * Intercepts client chunk packet decoding at the start of replaceWithPacketData. If the payload
 * begins with two marker bytes, it decodes a windowed range of sections itself and cancels the
 * vanilla method; otherwise it rewinds the reader and lets vanilla run. The custom path reads a
 * format byte, a start section Y and a section count, then reads each section into the chunk's
 * matching slot. A slot that is null or holds the shared read-only empty sentinel is first
 * replaced by a new section, and a section with no slot is read into a throwaway section so
 * parsing stays aligned. Heightmaps, light sources and block entity data are applied afterwards.
 */
package net.alreren.dynamicheight.mixin;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionResizeExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunk.class)
public abstract class LevelChunkPacketDecodeMixin {

    @Unique private static final byte MAGIC_0 = (byte) 0x44; // D
    @Unique private static final byte MAGIC_1 = (byte) 0x48; // H

    @Unique
    private LevelChunk dynamicheight$self() {
        return (LevelChunk) (Object) this;
    }

    /**
     * Returns the writable section at sectionIndex. If the index is past the end of the array, it
     * first asks the resize extension to grow the array. It returns null for an index that is
     * negative or still out of range, or when no biome registry is available to build a section.
     */
    @Unique
    private static LevelChunkSection dynamicheight$getOrCreateSectionForPacket(final LevelChunk chunk, final int sectionIndex) {
        LevelChunkSection[] sections = chunk.getSections();

        if (sectionIndex >= sections.length && chunk instanceof ChunkSectionResizeExt resizeExt) {
            if (resizeExt.dynamicheight$ensureSectionCapacity(sectionIndex)) {
                // Growing may install a new array, so the local reference is fetched again before
                // the bounds check and the write below.
                sections = chunk.getSections();
            }
        }

        if (sectionIndex < 0 || sectionIndex >= sections.length) return null;

        final LevelChunkSection sentinel = (chunk instanceof ChunkSectionSentinelExt ext) ? ext.dynamicheight$getReadOnlyEmptySection() : null;
        LevelChunkSection section = sections[sectionIndex];
        // A null slot and the shared empty sentinel are both swapped for a fresh section, so
        // packet data is never read into the sentinel.
        if (section == null || section == sentinel) {
            if (!(chunk instanceof ChunkBiomeRegistryExt ext)) return null;
            final Registry<Biome> biomes = ext.dynamicheight$getBiomeRegistry();
            if (biomes == null) return null;
            section = new LevelChunkSection(biomes);
            sections[sectionIndex] = section;
        }
        return section;
    }

    /**
     * Builds a section that is used only to consume one section's bytes from the buffer and is
     * then dropped. It returns null when the chunk has no biome registry, which the caller treats
     * as fatal.
     */
    @Unique
    private static LevelChunkSection dynamicheight$createTempSection(final LevelChunk chunk) {
        if (!(chunk instanceof ChunkBiomeRegistryExt ext)) return null;
        final Registry<Biome> biomes = ext.dynamicheight$getBiomeRegistry();
        if (biomes == null) return null;
        return new LevelChunkSection(biomes);
    }

    @Inject(method = "replaceWithPacketData(Lnet/minecraft/network/FriendlyByteBuf;Lnet/minecraft/nbt/CompoundTag;Ljava/util/function/Consumer;)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$decodeWindowedChunkPacketData(final FriendlyByteBuf buffer, final CompoundTag heightmaps, final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> onBlockEntity, final CallbackInfo ci) {
        // Marking lets every non-matching case rewind, so the vanilla decoder sees the buffer
        // exactly as it arrived.
        buffer.markReaderIndex();
        if (!buffer.isReadable(2)) {
            buffer.resetReaderIndex();
            return;
        }

        final byte b0 = buffer.readByte();
        final byte b1 = buffer.readByte();
        if (b0 != MAGIC_0 || b1 != MAGIC_1) {
            buffer.resetReaderIndex();
            return;
        }

        // Magic matched: we are committed to consuming/decoding the payload.
        if (!buffer.isReadable()) {
            // The marker bytes are already consumed at this point, so vanilla is cancelled rather
            // than left to parse a shifted buffer.
            ci.cancel();
            return;
        }

        // Format byte, currently not inspected.
        buffer.readByte();

        // After the format byte, the layout is an int start section Y followed by a VarInt section
        // count.
        final int startSectionY = buffer.readInt();
        final int count = buffer.readVarInt();

        // The payload carries a contiguous section range in sectionY space.
        // Loaded sections are stored directly; out-of-range sections are consumed into a temp
        // section to keep packet parsing aligned.

        dynamicheight$self().clearAllBlockEntities();

        for (int i = 0; i < count; i++) {
            final int sectionY = startSectionY + i;
            // A negative index means the section Y lies below the chunk's lowest slot.
            final int sectionIndex = ((LevelHeightAccessor) this).getSectionIndexFromSectionY(sectionY);

            // For example, with a chunk minimum section Y of -4 and a startSectionY of -6, i = 0
            // and i = 1 give indices -2 and -1. Both go to a temp section, and i = 2 lands in slot
            // 0.
            if (sectionIndex < 0) {
                final LevelChunkSection temp = dynamicheight$createTempSection(dynamicheight$self());
                // Without a temp section the bytes cannot be skipped. Decoding stops here with the
                // rest of the payload unread, and the heightmap and block entity steps are
                // skipped.
                if (temp == null) {
                    ci.cancel();
                    return;
                }
                temp.read(buffer);
                continue;
            }

            LevelChunkSection section = dynamicheight$getOrCreateSectionForPacket(dynamicheight$self(), sectionIndex);
            if (section == null) {
                final LevelChunkSection temp = dynamicheight$createTempSection(dynamicheight$self());
                if (temp == null) {
                    ci.cancel();
                    return;
                }
                temp.read(buffer);
                continue;
            }
            // Each read advances the buffer past exactly one section, which keeps the next
            // iteration aligned.
            section.read(buffer);
        }

        // Heightmaps
        for (final Heightmap.Types type : Heightmap.Types.values()) {
            final String key = type.getSerializationKey();
            // Only heightmap types present as long arrays are applied; any type missing from the
            // tag keeps its current data.
            if (heightmaps.contains(key, Tag.TAG_LONG_ARRAY)) {
                ((ChunkAccess) (Object) this).setHeightmap(type, heightmaps.getLongArray(key));
            }
        }

        ((ChunkAccess) (Object) this).initializeLightSources();

        // Block entities
        onBlockEntity.accept((pos, type, nbt) -> {
            // IMMEDIATE creates the block entity at pos if none exists yet, so packet data can
            // load into it.
            final BlockEntity be = dynamicheight$self().getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
            if (be == null || nbt == null) return;
            // If the created block entity's type differs from the type in the packet, the data is
            // skipped instead of being loaded into the wrong kind.
            if (be.getType() != type) return;
            final Level level = be.getLevel();
            if (level == null) return;
            be.loadWithComponents(nbt, level.registryAccess());
        });

        // Cancelling is required because the buffer has been consumed; vanilla must not decode it
        // again.
        ci.cancel();
    }
}
