package com.dorvoro.app.overlay
