package io.github.drametor.filament.filamat

// MaterialBuilder native bindings
/**
 * Creates a new Material Builder instance.
 *
 * @return A handle to the created `FilaMaterialBuilder`.
 */
external fun FilaMaterialBuilder_create(): Long

/**
 * Destroys a Material Builder instance and frees its associated resources.
 *
 * @param builder The handle to the `FilaMaterialBuilder` to destroy.
 */
external fun FilaMaterialBuilder_destroy(builder: Long)

/**
 * Builds a `MaterialPackage` using the configured properties of the builder.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @return A handle to the created `FilaPackage`.
 */
external fun FilaMaterialBuilder_build(builder: Long): Long

// MaterialBuilder native setters

/**
 * Sets the name of the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param name A C-string pointer (passed as a Long) to the material name.
 */
external fun FilaMaterialBuilder_name(builder: Long, name: Long)

/**
 * Sets the material domain.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param domain The value representing the material domain (corresponds to `MaterialDomain` enum ordinal).
 */
external fun FilaMaterialBuilder_materialDomain(builder: Long, domain: Int)

/**
 * Sets the shading model for the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param shading The value representing the shading model (corresponds to `Shading` enum ordinal).
 */
external fun FilaMaterialBuilder_shading(builder: Long, shading: Int)

/**
 * Sets the interpolation mode for material parameters.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param interpolation The value representing the interpolation mode (corresponds to `Interpolation` enum ordinal).
 */
external fun FilaMaterialBuilder_interpolation(builder: Long, interpolation: Int)

/**
 * Adds a uniform parameter to the material's uniform buffer.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param type The type of the uniform (corresponds to `UniformType` enum ordinal).
 * @param precision The precision qualifier for the uniform (corresponds to `Precision` enum ordinal).
 * @param name A C-string pointer (passed as a Long) to the name of the uniform.
 */
external fun FilaMaterialBuilder_uniformParameter(builder: Long, type: Int, precision: Int, name: Long)

/**
 * Adds an array uniform parameter to the material's uniform buffer.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param type The type of the uniform in the array (corresponds to `UniformType` enum ordinal).
 * @param size The number of elements in the array.
 * @param precision The precision qualifier for the uniform array (corresponds to `Precision` enum ordinal).
 * @param name A C-string pointer (passed as a Long) to the name of the uniform array.
 */
external fun FilaMaterialBuilder_uniformParameterArray(builder: Long, type: Int, size: Int, precision: Int, name: Long)

/**
 * Adds a sampler parameter to the material.
 *
 * Sampler parameters are used to pass textures to the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param type The type of the sampler (corresponds to `SamplerType` enum ordinal).
 * @param format The internal format of the sampler (corresponds to `SamplerFormat` enum ordinal).
 * @param precision The precision qualifier for the sampler (corresponds to `Precision` enum ordinal).
 * @param name A C-string pointer (passed as a Long) to the name of the sampler.
 */
external fun FilaMaterialBuilder_samplerParameter(builder: Long, type: Int, format: Int, precision: Int, name: Long)

/**
 * Adds a variable to the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param variable The value representing the variable (corresponds to `Variable` enum ordinal).
 * @param name A C-string pointer (passed as a Long) to the name of the variable.
 */
external fun FilaMaterialBuilder_variable(builder: Long, variable: Int, name: Long)

/**
 * Adds a vertex attribute requirement to the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param attribute The value representing the vertex attribute (corresponds to `VertexAttribute` enum ordinal).
 */
external fun FilaMaterialBuilder_require(builder: Long, attribute: Int)

/**
 * Sets the fragment shader code for the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param code A C-string pointer (passed as a Long) to the fragment shader source.
 */
external fun FilaMaterialBuilder_material(builder: Long, code: Long)

/**
 * Sets the vertex shader code for the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param code A C-string pointer (passed as a Long) to the vertex shader source.
 */
external fun FilaMaterialBuilder_materialVertex(builder: Long, code: Long)

/**
 * Sets the blending mode for the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param mode The value representing the blending mode (corresponds to `BlendingMode` enum ordinal).
 */
external fun FilaMaterialBuilder_blending(builder: Long, mode: Int)

/**
 * Sets the post-lighting blending mode.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param mode The value representing the post-lighting blending mode (corresponds to `BlendingMode` enum ordinal).
 */
external fun FilaMaterialBuilder_postLightingBlending(builder: Long, mode: Int)

/**
 * Sets the vertex domain for vertex shader evaluation.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param domain The value representing the vertex domain (corresponds to `VertexDomain` enum ordinal).
 */
external fun FilaMaterialBuilder_vertexDomain(builder: Long, domain: Int)

/**
 * Sets the culling mode for the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param mode The value representing the culling mode (corresponds to `CullingMode` enum ordinal).
 */
external fun FilaMaterialBuilder_culling(builder: Long, mode: Int)

/**
 * Enables or disables writing to the color buffer.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable color writes, `false` to disable.
 */
external fun FilaMaterialBuilder_colorWrite(builder: Long, enable: Boolean)

/**
 * Enables or disables writing to the depth buffer.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable depth writes, `false` to disable.
 */
external fun FilaMaterialBuilder_depthWrite(builder: Long, enable: Boolean)

/**
 * Enables or disables depth culling.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable depth culling, `false` to disable.
 */
external fun FilaMaterialBuilder_depthCulling(builder: Long, enable: Boolean)

/**
 * Sets whether the material should be double-sided.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param doubleSided `True` for double-sided rendering, `false` for single-sided.
 */
external fun FilaMaterialBuilder_doubleSided(builder: Long, doubleSided: Boolean)

/**
 * Sets the alpha mask threshold for masked materials.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param threshold The alpha threshold value.
 */
external fun FilaMaterialBuilder_maskThreshold(builder: Long, threshold: Float)

/**
 * Enables or disables alpha to coverage.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable alpha to coverage, `false` to disable.
 */
external fun FilaMaterialBuilder_alphaToCoverage(builder: Long, enable: Boolean)

/**
 * Enables or disables the use of a shadow multiplier.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable shadow multiplier, `false` to disable.
 */
external fun FilaMaterialBuilder_shadowMultiplier(builder: Long, enable: Boolean)

/**
 * Enables or disables transparent shadows.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable transparent shadows, `false` to disable.
 */
external fun FilaMaterialBuilder_transparentShadow(builder: Long, enable: Boolean)

/**
 * Enables or disables colored penumbra shadows.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable colored penumbra, `false` to disable.
 */
external fun FilaMaterialBuilder_coloredPenumbra(builder: Long, enable: Boolean)

/**
 * Enables or disables specular anti-aliasing.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable specular anti-aliasing, `false` to disable.
 */
external fun FilaMaterialBuilder_specularAntiAliasing(builder: Long, enable: Boolean)

/**
 * Sets the screen space variance for specular anti-aliasing.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param variance The variance value.
 */
external fun FilaMaterialBuilder_specularAntiAliasingVariance(builder: Long, variance: Float)

/**
 * Sets the clamping threshold for specular anti-aliasing.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param threshold The threshold value.
 */
external fun FilaMaterialBuilder_specularAntiAliasingThreshold(builder: Long, threshold: Float)

/**
 * Enables or disables change in IOR when using 'clearCoat'.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable IOR change, `false` to disable.
 */
external fun FilaMaterialBuilder_clearCoatIorChange(builder: Long, enable: Boolean)

/**
 * Enables or disables UV flipping.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable UV flipping, `false` to disable.
 */
external fun FilaMaterialBuilder_flipUV(builder: Long, enable: Boolean)

/**
 * Enables or disables custom surface shading.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable custom surface shading, `false` to disable.
 */
external fun FilaMaterialBuilder_customSurfaceShading(builder: Long, enable: Boolean)

/**
 * Enables or disables multi-bounce ambient occlusion.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param enable `True` to enable multi-bounce AO, `false` to disable.
 */
external fun FilaMaterialBuilder_multiBounceAmbientOcclusion(builder: Long, enable: Boolean)

/**
 * Sets the specular ambient occlusion technique.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param mode The desired specular AO mode (corresponds to `SpecularAmbientOcclusion` enum ordinal).
 */
external fun FilaMaterialBuilder_specularAmbientOcclusion(builder: Long, mode: Int)

/**
 * Sets the refraction mode of the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param mode The desired refraction mode (corresponds to `RefractionMode` enum ordinal).
 */
external fun FilaMaterialBuilder_refractionMode(builder: Long, mode: Int)

/**
 * Sets the refraction type of the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param type The desired refraction type (corresponds to `RefractionType` enum ordinal).
 */
external fun FilaMaterialBuilder_refractionType(builder: Long, type: Int)

/**
 * Sets the reflection mode of the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param mode The desired reflection mode (corresponds to `ReflectionMode` enum ordinal).
 */
external fun FilaMaterialBuilder_reflectionMode(builder: Long, mode: Int)

/**
 * Sets the transparency mode for the material.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param mode The desired transparency mode (corresponds to `TransparencyMode` enum ordinal).
 */
external fun FilaMaterialBuilder_transparencyMode(builder: Long, mode: Int)

/**
 * Sets the target platform for which the material is being built.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param platform The target `Platform` enum ordinal.
 */
external fun FilaMaterialBuilder_platform(builder: Long, platform: Int)

/**
 * Sets the target API for which the material is being built.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param targetApi The target `TargetApi` enum ordinal.
 */
external fun FilaMaterialBuilder_targetApi(builder: Long, targetApi: Int)

/**
 * Sets the optimization level for material compilation.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param optimization The desired `Optimization` level enum ordinal.
 */
external fun FilaMaterialBuilder_optimization(builder: Long, optimization: Int)

/**
 * Sets the variant filter to control which shader variants are generated.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 * @param variantFilter A bitmask representing the `VariantFilter` bits to apply.
 */
external fun FilaMaterialBuilder_variantFilter(builder: Long, variantFilter: Int)

/**
 * Uses the legacy morphing path.
 *
 * @param builder The handle to the `FilaMaterialBuilder` instance.
 */
external fun FilaMaterialBuilder_useLegacyMorphing(builder: Long)

// Package
/**
 * Destroys a `FilaPackage` instance and frees its associated memory.
 *
 * @param pkg The handle to the `FilaPackage` to destroy.
 */
external fun FilaPackage_destroy(pkg: Long)

/**
 * Checks if a `FilaPackage` is valid.
 *
 * @param pkg The handle to the `FilaPackage` instance.
 * @return `True` if the package is valid, `false` otherwise.
 */
external fun FilaPackage_isValid(pkg: Long): Boolean

/**
 * Retrieves the data of the material package.
 *
 * @param pkg The handle to the `FilaPackage` instance.
 * @return A native pointer (as a Long) to the package data.
 */
external fun FilaPackage_getData(pkg: Long): Long

/**
 * Retrieves the size in bytes of the material package data.
 *
 * @param pkg The handle to the `FilaPackage` instance.
 * @return The size of the package data in bytes.
 */
external fun FilaPackage_getSize(pkg: Long): Int
