// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    /**
     * Unlike Forge, only stage, pose stack and camera are carried; no projection matrix, partial
     * tick or frustum.
     */
    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    /** getStage(). */
    public Stage getStage() { return stage; }

    /** getPoseStack(). */
    public PoseStack getPoseStack() { return poseStack; }

    /** getCamera(). */
    public Camera getCamera() { return camera; }

    public static class Stage {
        /** AFTER_ENTITIES. */
        public static final Stage AFTER_ENTITIES = new Stage("after_entities");

        private final String name;

        private Stage(String name) { this.name = name; }

        @Override
        public String toString() { return name; }
    }
}
