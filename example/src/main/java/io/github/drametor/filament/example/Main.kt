/*
 * Loads one glTF file, or a bundled triangle when no path is given, and shows it in a desktop
 * Compose window with a coloured skybox, a camera at (0, 0, 3), bloom and Filmic tone mapping. The
 * engine, the asset and the material cache are created before the window and outlive it. When the
 * instance is created, its renderables get the lit standard material. Once the window closes,
 * application returns and the objects made here are destroyed, the engine last, before the process
 * exits.
 */
package io.github.drametor.filament.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.github.drametor.filament.Engine
import io.github.drametor.filament.compose.FilamentView
import io.github.drametor.filament.compose.rememberFilamentScene
import io.github.drametor.filament.compose.scene.ApplySkybox
import io.github.drametor.filament.compose.scene.Bloom
import io.github.drametor.filament.compose.scene.ColorGrade
import io.github.drametor.filament.compose.scene.GltfAsset
import io.github.drametor.filament.compose.scene.GltfInstance
import io.github.drametor.filament.compose.scene.Position
import io.github.drametor.filament.compose.scene.PostProcessing
import io.github.drametor.filament.compose.scene.RgbColor
import io.github.drametor.filament.compose.scene.SkyboxSource
import io.github.drametor.filament.compose.scene.StandardMaterial
import io.github.drametor.filament.compose.scene.StandardMaterialCache
import io.github.drametor.filament.compose.scene.ToneMapping
import io.github.drametor.filament.compose.scene.rememberCameraState
import io.github.drametor.filament.compose.scene.rememberSkyboxState
import java.io.File
import kotlin.system.exitProcess

/** Shows the glTF file named by the first argument, or a bundled triangle, in a window. */
fun main(args: Array<String>) {
    // The first non-blank argument is the path; when there is none, the bundled triangle is shown.
    val path = args.firstOrNull { it.isNotBlank() }
    val bytes = if (path == null) {
        // Looked up on the classpath through the Engine class; checkNotNull throws if the resource
        // is absent.
        checkNotNull(Engine::class.java.getResourceAsStream("/triangle.gltf")).use { it.readBytes() }
    } else {
        // A path that is missing or names a directory prints an error and exits with status 1.
        File(path).takeIf { it.isFile }?.readBytes() ?: fail("No such file: $path")
    }
    val engine = Engine.create()
    val asset = GltfAsset.load(engine, bytes) ?: fail("Not a glTF file: $path")
    val materials = StandardMaterialCache(engine)
    val lit = materials[StandardMaterial.Lit]

    // With exitProcessOnExit = false, application returns once the window closes, so the cleanup
    // below runs.
    application(exitProcessOnExit = false) {
        Window(onCloseRequest = ::exitApplication, title = "Filament in Compose") {
            val scene = rememberFilamentScene(engine) {
                GltfInstance(asset, onCreate = {
                    val rm = engine.renderableManager
                    instance.entities.filter(rm::hasComponent).forEach {
                        // Only entities that have a renderable component are changed, and only
                        // primitive 0 of each gets the lit material's default instance.
                        rm.setMaterialInstanceAt(rm.getInstance(it), 0, lit.defaultInstance)
                    }
                })
            }
            ApplySkybox(rememberSkyboxState(SkyboxSource.Color(RgbColor(0.1f, 0.2f, 0.4f))), engine, scene.scene)
            FilamentView(
                scene,
                Modifier.fillMaxSize(),
                cameraState = rememberCameraState(position = Position(0f, 0f, 3f)),
                postProcessing = PostProcessing(bloom = Bloom(), colorGrade = ColorGrade(ToneMapping.Filmic)),
            )
        }
    }
    // The window's content has freed the view, renderer and scene; the rest goes here.
    materials.dispose()
    // The material cache and the asset were made through the engine, so they are released before
    // the engine is destroyed.
    asset.destroy()
    engine.destroy()
    exitProcess(0)
}

/**
 * Its Nothing return type lets a call stand on the right of ?: in main.
 */
private fun fail(message: String): Nothing {
    System.err.println(message)
    exitProcess(1)
}
