package com.bradania.bench.desktop.state

/** Where in a record a searchable text comes from. */
enum class SearchPlace { Title, Question, Prediction, Criteria, Tried, Result, Judgment, Next, Why, Own, Name, Legend, DataFile, Columns }
