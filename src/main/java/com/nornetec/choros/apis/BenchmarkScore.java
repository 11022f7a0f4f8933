/*
 * Assembles the scores shown for a finished benchmark run: an overall score plus an ordered list
 * of component scores, each carrying sub-scores taken from the VM variable it depends on. The
 * constructor filters the run state's scores by test family, and for PCMark 8 it adds each
 * workload's compound result. It then picks component scores by level or base type and sorts them.
 * The no-arg constructor and the setters build the same bean from the two fields, and
 * getComponentScore is excluded from JSON.
 */
package com.nornetec.choros.apis;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.CompoundResult;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.scores.FmTypedVariable;
import com.nornetec.arielle.model.scores.FmVariable;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.scores.VirtualMachineState;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.Pair;
import com.nornetec.arielle.util.ScoreUtility;
import com.nornetec.izzy.results.ComponentScore;
import com.nornetec.izzy.results.OverallScore;
import com.nornetec.izzy.results.SubScore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BenchmarkScore {
    private static final Logger log = LoggerFactory.getLogger(BenchmarkScore.class);

    private OverallScore overallScore;
    private ImmutableList<ComponentScore> componentScores;

    public BenchmarkScore() {
    }

    public BenchmarkScore(BenchmarkRunState runState, TestAndPresetType test, ImmutableList<VirtualMachineState> vms) {
        // Run-level scores are keyed with pass index -1. PCMark 8 workload scores added later use
        // 0, and only -1 keys can become the overall score.
        ImmutableMap<ResultType, Score> scoreMap = runState.getScoresForPassIndex(-1);
        ImmutableMap<Pair<Integer, ResultType>, Score> benchmarkScores = ImmutableMap.copyOf(ScoreUtility.filterByBenchmarkTest(scoreMap, test.getBenchmarkTestFamily())
                .entrySet().stream()
                .collect(Collectors.toMap(entry -> Pair.makePair(-1, entry.getKey()), entry -> entry.getValue())));
        ImmutableList.Builder<ComponentScore> componentScoreBuilder = ImmutableList.builder();
        boolean isPcMark8 = test.getProducts().contains(Product.PCMARK_8);
        Set<ResultLevelType> levelsAcceptedAsComponentScores;
        Set<ResultBaseType> baseTypesAcceptedAsComponentScores;
        // Component scores are chosen by base type for FARANDOLE (draw calls per second only), by
        // TEST_PART level for PCMark 8, and by COMPONENT_TEST level for all other tests.
        if (test.getBenchmarkTestFamily() == BenchmarkTestFamily.FARANDOLE) {
            levelsAcceptedAsComponentScores = ImmutableSet.of();
            baseTypesAcceptedAsComponentScores = ImmutableSet.of(ResultBaseType.DRAW_CALLS_PER_SECOND_SCORE);
        } else if (isPcMark8) {
            // add pcmark test scores
            levelsAcceptedAsComponentScores = ImmutableSet.of(ResultLevelType.TEST_PART);
            baseTypesAcceptedAsComponentScores = ImmutableSet.of();
        } else {
            levelsAcceptedAsComponentScores = ImmutableSet.of(ResultLevelType.COMPONENT_TEST);
            baseTypesAcceptedAsComponentScores = ImmutableSet.of();
        }

        if (isPcMark8) {
            ImmutableMap.Builder<Pair<Integer, ResultType>, Score> scoreBuilder = ImmutableMap.builder();
            scoreBuilder.putAll(benchmarkScores);
            //add pcmark test results
            for (Workload workload : runState.getAllWorkloads()) {
                // Workload types whose name starts with PCM85_OPENCL_ contribute no score.
                if (!workload.getType().name()
                        .startsWith("PCM85_OPENCL_")) {                  // do not use opencl bench scores
                    CompoundResult compoundResult = workload.getCompoundResult();
                    scoreBuilder.put(
                            Pair.makePair(0, compoundResult.getAsScore().getScoreKey()), compoundResult.getAsScore());
                }
            }
            benchmarkScores = scoreBuilder.build();
        }

        for (Map.Entry<Pair<Integer, ResultType>, Score> entry : benchmarkScores.entrySet()) {
            Pair<Integer, ResultType> key = entry.getKey();
            ResultType resultType = key.getSecond();
            // Scores for a preset other than the test's are skipped, except for PCMark 8, which
            // keeps every preset.
            if (resultType.getPreset() != test.getPreset() && !isPcMark8) {
                continue;
            }
            Score score = entry.getValue();
            // If several overall-level run scores pass the filter, the last one iterated becomes
            // the overall score.
            if (key.getFirst() == -1 && key.getSecond().getResultBaseType().getResultLevelType() == ResultLevelType.OVERALL) {
                overallScore = new OverallScore(score);
            }
            boolean accepted = levelsAcceptedAsComponentScores.contains(resultType.getResultLevelType())
                    || baseTypesAcceptedAsComponentScores.contains(resultType.getResultBaseType());
            if (accepted) {
                // Sub-scores come from the first VM that defines the variable. With no such VM the
                // component keeps an empty sub-score list.
                Optional<VirtualMachineState> vm = vms.stream().filter(candidate -> candidate.hasVariable(resultType)).findFirst();
                ImmutableSet<FmVariable> dependencies = ImmutableSet.of();
                if (vm.isPresent()) {
                    dependencies = vm.get().dereferenceVariable(resultType).getAllDependencies();
                } else {
                    log.warn("No such variable in calculated vms: {}", resultType);
                }
                componentScoreBuilder.add(new ComponentScore(entry.getValue(), getSubScores(dependencies)));

            }
        }


        ArrayList<ComponentScore> list = new ArrayList<>(componentScoreBuilder.build());
        // Sorted first by base type ordinal. For FARANDOLE the stable second sort by ordering
        // priority keeps ordinal order among ties.
        list.sort((o1, o2) -> Integer.compare(o1.getBaseType().ordinal(), o2.getBaseType().ordinal()));

        //sort fm feature tester tests
        if (isFeatureTest(test)) {
            list.sort(
                    (o1, o2) -> Integer.compare(o1.getType().getOrderingPriority(), o2.getType().getOrderingPriority()));
        }
        componentScores = ImmutableList.copyOf(list);
    }

    private boolean isFeatureTest(TestAndPresetType test) {
        switch (test.getBenchmarkTestFamily()) {
            case FARANDOLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keeps only typed variables, drops those whose type constant name ends in _FOR_PASS, and
     * orders the rest by ordering priority.
     */
    private ImmutableList<SubScore> getSubScores(ImmutableSet<FmVariable> allDependencies) {
        List<SubScore> subScores = new ArrayList<>();
        allDependencies.stream()
                .filter(dependency -> dependency instanceof FmTypedVariable)
                .forEach(dependency -> {
                    FmTypedVariable variable = (FmTypedVariable) dependency;
                    if (variable.getType().getJavaConstantName().endsWith("_FOR_PASS")) {
                        return;
                    }
                    subScores.add(new SubScore(variable));
                });
        subScores.sort((a, b) -> a.getType().getOrderingPriority() - b.getType().getOrderingPriority());
        return ImmutableList.copyOf(subScores);
    }

    public OverallScore getOverallScore() {
        return overallScore;
    }

    public void setOverallScore(OverallScore overallScore) {
        this.overallScore = overallScore;
    }

    public ImmutableList<ComponentScore> getComponentScores() {
        return componentScores;
    }

    @JsonIgnore
    @Nullable
    public ComponentScore getComponentScore(ResultType resultType) {
        // Returns the first component with that exact result type, or null when none matches.
        // componentScores must be set first.
        return componentScores.stream().filter(cs -> cs.getType() == resultType).findFirst().orElse(null);
    }

    public void setComponentScores(ImmutableList<ComponentScore> componentScores) {
        this.componentScores = componentScores;
    }
}
