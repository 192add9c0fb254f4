package com.vc.launcher.feature.release_catalog.impl.presentation.container
