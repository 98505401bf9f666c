package com.evvalin.reversi.game
